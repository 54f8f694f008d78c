package kz.ab.exchangerateuniversal.ui.archive

import android.content.Context
import android.util.Xml
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.ads.nativead.NativeAd
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.ab.exchangerateuniversal.model.ExchangerateModel
import kz.ab.exchangerateuniversal.network.Apifactory
import kz.ab.exchangerateuniversal.network.ExchangeRateRepository
import kz.ab.exchangerateuniversal.utils.NativeAdsLoader
import org.xmlpull.v1.XmlPullParser

class ArchiveViewModel : ViewModel() {
    private val repository = ExchangeRateRepository(Apifactory.api)
    private val rates = MutableLiveData<List<ExchangerateModel>>()
    private var archiveJob: Job? = null

    // Four ads match the four slots the fragment fills.
    private val nativeAds = NativeAdsLoader(4)

    fun getRatesLiveData(): LiveData<List<ExchangerateModel>> = rates

    fun getNativeAdsLiveData(): LiveData<List<NativeAd>> = nativeAds.liveData

    /**
     * Downloads one day of the country's central-bank archive and parses the service's own XML. A
     * country without an archive, a failed load or a failed parse posts an empty list.
     */
    fun getArchiveRates(url: String, country: String) {
        // Only the last date asked for is shown, so an older request still running is dropped.
        archiveJob?.cancel()
        archiveJob = viewModelScope.launch {
            var exchangeRates: List<ExchangerateModel> = ArrayList()
            val format = FORMATS[country]
            if (format != null) {
                try {
                    withContext(Dispatchers.IO) {
                        val bytes = repository.getArchive(url)
                        exchangeRates = parse(ByteArrayInputStream(bytes), format)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            rates.postValue(exchangeRates)
        }
    }

    fun loadNative(context: Context) = nativeAds.load(context)

    /**
     * Where one service's XML keeps a currency: the element of one currency (item), the child
     * element holding its code ("@Name" for an attribute of item), the child holding the nominal
     * (null when every rate is for one unit) and the child holding the rate of nominal units. With
     * group, only items inside the group element whose attribute has the given value count.
     */
    private class ArchiveFormat(
        val item: String,
        val code: String,
        val nominal: String?,
        val rate: String,
        val group: Group? = null
    )

    private class Group(val tag: String, val attribute: String, val value: String)

    companion object {
        private val FORMATS = mapOf(
            // The other group, "Bank metalları", gives its nominal as "1 t.u.".
            "AZN" to ArchiveFormat("Valute", "@Code", "Nominal", "Value",
                Group("ValType", "Type", "Xarici valyutalar")),
            "BYN" to ArchiveFormat("Currency", "CharCode", "Scale", "Rate"),
            // The root has its own title and description: only those inside item are read.
            "KZT" to ArchiveFormat("item", "title", "quant", "description"),
            "MDL" to ArchiveFormat("Valute", "CharCode", "Nominal", "Value"),
            "RUB" to ArchiveFormat("Valute", "CharCode", "Nominal", "Value"),
            "TJS" to ArchiveFormat("Valute", "CharCode", "Nominal", "Value"),
            "UAH" to ArchiveFormat("currency", "cc", null, "rate"),
            "UZS" to ArchiveFormat("CcyNtry", "Ccy", "Nominal", "Rate")
        )

        /**
         * The encoding comes from the XML declaration (RUB answers in windows-1251). Items missing
         * a code, nominal or rate are left out. A decimal comma (RUB) becomes a point.
         */
        private fun parse(input: InputStream, format: ArchiveFormat): List<ExchangerateModel> {
            val parser = Xml.newPullParser()
            parser.setInput(input, null)
            val result = ArrayList<ExchangerateModel>()
            var inGroup = format.group == null
            var inItem = false
            var code: String? = null
            var nominal: String? = null
            var rate: String? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                val name = parser.name
                if (parser.eventType == XmlPullParser.START_TAG) {
                    if (format.group != null && name == format.group.tag) {
                        inGroup = parser.getAttributeValue(null, format.group.attribute) ==
                                format.group.value
                    } else if (name == format.item && inGroup) {
                        inItem = true
                        code = if (format.code.startsWith("@"))
                            parser.getAttributeValue(null, format.code.substring(1)) else null
                        nominal = null
                        rate = null
                    } else if (inItem) {
                        when (name) {
                            format.code -> code = parser.nextText().trim()
                            format.nominal -> nominal = parser.nextText().trim()
                            format.rate -> rate = parser.nextText().trim()
                        }
                    }
                } else if (parser.eventType == XmlPullParser.END_TAG) {
                    if (format.group != null && name == format.group.tag) {
                        inGroup = false
                    } else if (name == format.item && inItem) {
                        inItem = false
                        val amount = if (format.nominal == null) "1" else nominal
                        if (!code.isNullOrEmpty() && !rate.isNullOrEmpty() && !amount.isNullOrEmpty())
                            result.add(ExchangerateModel(code, rate.replace(',', '.'), amount))
                    }
                }
            }
            return result
        }
    }
}
