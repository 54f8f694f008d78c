package kz.ab.exchangerateuniversal.utils

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd

/**
 * The native ads of one view model, loaded as AllCurrenciesViewModel.loadNative does: count ads
 * (one for each slot of the screen), published on liveData once the whole batch has arrived, with
 * at most three retries over the loader's lifetime. With fresh, each load starts a new batch and
 * publishes a copy; without it, the ads of earlier loads stay in the batch.
 */
class NativeAdsLoader(private val count: Int, private val fresh: Boolean = false) {
    val liveData = MutableLiveData<List<NativeAd>>()
    private var adLoader: AdLoader? = null
    private val mNativeAds = mutableListOf<NativeAd>()
    private var retryCount = 0

    fun load(context: Context) {
        if (fresh) mNativeAds.clear()
        adLoader = AdLoader.Builder(context, Ads.getNativeAdsId(context))
            .forNativeAd { ad: NativeAd ->
                Log.e("onAdLoaded", "Loaded")
                mNativeAds.add(ad)
                if (!adLoader?.isLoading!!)
                    liveData.value = if (fresh) mNativeAds.toList() else mNativeAds
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.e("adError", adError.message + "\n" + adError.responseInfo)
                    retryCount++
                    adLoader?.let {
                        if (!it.isLoading && retryCount <= 3) {
                            it.loadAds(AdRequest.Builder().build(), count)
                        }
                    }
                }
            })
            .build()
        adLoader!!.loadAds(AdRequest.Builder().build(), count)
    }
}
