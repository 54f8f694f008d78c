package kz.ab.exchangerateuniversal.utils

import android.content.Context

object JsonReader {

    /**
     * Reads a file of the app's assets as UTF-8 text. A missing asset throws IOException.
     */
    @JvmStatic
    fun getJsonDataFromAsset(context: Context, fileName: String): String {
        return context.assets.open(fileName).bufferedReader(Charsets.UTF_8).use { it.readText() }
    }
}
