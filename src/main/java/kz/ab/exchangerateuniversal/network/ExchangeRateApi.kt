package kz.ab.exchangerateuniversal.network

import kz.ab.exchangerateuniversal.model.CryptoModel
import kz.ab.exchangerateuniversal.model.ExchangerateIBModel
import kz.ab.exchangerateuniversal.model.ExchangerateModel
import kz.ab.exchangerateuniversal.model.ExchangersModel
import kz.ab.exchangerateuniversal.model.ResourcesModel
import kz.ab.exchangerateuniversal.model.cryptohistory.CryptoHistoryModel
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Url

/**
 * Every call takes the full URL, since the data comes from several hosts. The JSON answers are
 * top-level arrays of the models.
 */
interface ExchangeRateApi {

    @GET
    suspend fun getRates(@Url url: String): List<ExchangerateModel>

    @GET
    suspend fun getRatesIB(@Url url: String): List<ExchangerateIBModel>

    @GET
    suspend fun getExchangers(@Url url: String): List<ExchangersModel>

    @GET
    suspend fun getCrypto(@Url url: String): List<CryptoModel>

    @GET
    suspend fun getResources(@Url url: String): List<ResourcesModel>

    @GET
    suspend fun getCryptoHistory(@Url url: String): CryptoHistoryModel

    /**
     * The raw answer of a central bank's archive service: the XML declaration names its encoding.
     */
    @GET
    suspend fun getArchive(@Url url: String): ResponseBody
}
