package kz.ab.exchangerateuniversal.model.cryptohistory

import com.google.gson.annotations.SerializedName

/**
 * A price history answer: one point per minute, hour or day.
 */
class CryptoHistoryModel(@SerializedName("Data") var data: List<Data>? = null) {
    class Data(var time: Long? = null, var high: Double? = null)
}
