/*
 * Fetches rates off the main thread and loads a batch of up to four native ads, exposing both
 * through LiveData that the fragment observes. Ads collect in mNativeAds and are published
 * together, and failed loads trigger a limited number of retries.
 */
package kz.ab.exchangerateuniversal.ui.allcurrencies

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.ab.exchangerateuniversal.MainActivity
import kz.ab.exchangerateuniversal.model.ExchangerateModel
import kz.ab.exchangerateuniversal.network.Apifactory
import kz.ab.exchangerateuniversal.network.ExchangeRateRepository
import kz.ab.exchangerateuniversal.utils.Ads

class AllCurrenciesViewModel : ViewModel() {
    private val repository = ExchangeRateRepository(Apifactory.api)
    var ratesLiveData = MutableLiveData<List<ExchangerateModel>>()
    var mainListWithAds = MutableLiveData<List<Any>>()
    var list: MutableList<Any> = ArrayList()
    var exchangeRates: List<ExchangerateModel> = ArrayList()
    private var mActivity: MainActivity? = null
    private var currentCountry = ""

    var nativeAdsLiveData = MutableLiveData<List<NativeAd>>()
    private var adLoader: AdLoader? = null
    private val mNativeAds = mutableListOf<NativeAd>()
    private var retryCount = 0

    /**
     * Failures are only printed; exchangeRates keeps its previous value (empty at first) and is
     * posted either way, so the fragment's spinner always stops.
     */
    fun getRates(url: String) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    exchangeRates = repository.getRates(url)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            ratesLiveData.postValue(exchangeRates)
        }
    }

    fun loadNative(context: Context) {
        adLoader = AdLoader.Builder(context, Ads.getNativeAdsId(context))
            .forNativeAd { ad: NativeAd ->
                Log.e("onAdLoaded", "Loaded")
                mNativeAds.add(ad)
                // Each loaded ad is appended, but the list is published only when the loader
                // reports it is no longer loading, so the fragment gets a whole batch at once.
                // mNativeAds is never cleared, so later calls add to it.
                if (!adLoader?.isLoading!!)
                    nativeAdsLiveData.value = mNativeAds
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.e("adError", adError.message + "\n" + adError.responseInfo)
                    Log.e(
                        "MainActivity",
                        "The previous native ad failed to load. Attempting to load another."
                    )
                    // retryCount is never reset, so this ViewModel makes at most three retries
                    // across its lifetime, each again asking for four ads.
                    retryCount++
                    if (adLoader != null)
                        adLoader?.let {
                            // A retry happens once the loader has finished loading.
                            if (!it.isLoading && retryCount <= 3) {
                                adLoader!!.loadAds(
                                    AdRequest.Builder().build(),
                                    4
                                )
                            }
                        }
                }
            })
            .build()
        // Asks for up to four ads, matching the four slots insertAds fills.
        adLoader!!.loadAds(AdRequest.Builder().build(), 4)
    }
}
