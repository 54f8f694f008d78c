package kz.ab.exchangerateuniversal.ui.exchangers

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
import kz.ab.exchangerateuniversal.model.ExchangersModel
import kz.ab.exchangerateuniversal.network.Apifactory
import kz.ab.exchangerateuniversal.network.ExchangeRateRepository
import kz.ab.exchangerateuniversal.utils.Ads

class ExchangersViewModel : ViewModel() {
    private val repository = ExchangeRateRepository(Apifactory.api)
    var exchangersLiveData = MutableLiveData<MutableList<ExchangersModel>>()
    private var exchangers: MutableList<ExchangersModel> = ArrayList()

    var nativeAdsLiveData = MutableLiveData<List<NativeAd>>()
    private var adLoader: AdLoader? = null
    private val mNativeAds = mutableListOf<NativeAd>()
    private var retryCount = 0

    /**
     * The fragment itself stores the result on the activity, so activity is not used here.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getExchangers(url: String, activity: MainActivity) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // A failure keeps the previous list, empty at first.
                    exchangers = repository.getExchangers(url).toMutableList()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Posted even after a failure, so the refresh spinner stops.
            exchangersLiveData.postValue(exchangers)
        }
    }

    fun loadNative(context: Context) {
        adLoader = AdLoader.Builder(context, Ads.getNativeAdsId(context))
            .forNativeAd { ad: NativeAd ->
                Log.e("onAdLoaded", "Loaded")
                mNativeAds.add(ad)
                // Published once the whole batch has arrived.
                if (!adLoader?.isLoading!!)
                    nativeAdsLiveData.value = mNativeAds
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.e("adError", adError.message + "\n" + adError.responseInfo)
                    // At most three retries over this ViewModel's lifetime.
                    retryCount++
                    adLoader?.let {
                        if (it.isLoading && retryCount <= 3) {
                            it.loadAds(AdRequest.Builder().build(), 3)
                        }
                    }
                }
            })
            .build()
        // Three ads match the slots the fragment fills (rows 8, 17 and 25).
        adLoader!!.loadAds(AdRequest.Builder().build(), 3)
    }
}
