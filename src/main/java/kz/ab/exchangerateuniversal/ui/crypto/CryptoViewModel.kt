/*
 * Fetches the crypto screen's coin list on the IO dispatcher and publishes it through
 * cryptoLiveData, next to a native-ad loader. getCrypto swaps in the new list on success and posts
 * the cached one either way, while loadNative's results arrive on nativeAdsLiveData.
 */
package kz.ab.exchangerateuniversal.ui.crypto

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.ab.exchangerateuniversal.model.CryptoModel
import kz.ab.exchangerateuniversal.network.Apifactory
import kz.ab.exchangerateuniversal.network.ExchangeRateRepository
import kz.ab.exchangerateuniversal.utils.NativeAdsLoader

class CryptoViewModel : ViewModel() {
    private val repository = ExchangeRateRepository(Apifactory.api)
    var cryptoLiveData = MutableLiveData<MutableList<CryptoModel>>()
    /**
     * Replaced, never mutated, by each successful load, so an earlier posted list is left
     * unchanged.
     */
    private var crypto: MutableList<CryptoModel> = ArrayList()

    private val nativeAds = NativeAdsLoader(4)
    val nativeAdsLiveData get() = nativeAds.liveData

    /**
     * Earlier calls aren't cancelled, so overlapping refreshes each post, in the order they
     * finish.
     */
    fun getCrypto(url: String) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // A failure keeps the previous list, empty at first.
                    crypto = repository.getCrypto(url).toMutableList()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Posted even after a failure, so the refresh spinner stops.
            cryptoLiveData.postValue(crypto)
        }
    }

    fun loadNative(context: Context) = nativeAds.load(context)
}
