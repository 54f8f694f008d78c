package kz.ab.exchangerateuniversal.network

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Apifactory {

    /**
     * When this system property holds a base URL (e.g. "http://127.0.0.1:8765"), every request
     * goes to that server instead, path and query kept. Unset, requests go where they name.
     */
    const val SERVER_PROPERTY = "exchangerate.server"

    // Unused by the calls, which all pass an absolute URL; Retrofit only requires one.
    private const val BASE_URL = "https://api-host.example/"

    // Also Glide's, through ImageModule, so images follow the same setting.
    val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(ServerRedirect())
        .build()

    val api: ExchangeRateApi = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ExchangeRateApi::class.java)

    /**
     * Rewrites scheme, host and port to the server named by SERVER_PROPERTY. The property is read
     * for each request, and a value that isn't a URL leaves the request as it is.
     */
    private class ServerRedirect : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val server = System.getProperty(SERVER_PROPERTY)?.let { HttpUrl.parse(it) }
                ?: return chain.proceed(request)
            val url = request.url().newBuilder()
                .scheme(server.scheme())
                .host(server.host())
                .port(server.port())
                .build()
            return chain.proceed(request.newBuilder().url(url).build())
        }
    }
}
