package kz.ab.exchangerateuniversal.ui.crypto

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
import kz.ab.exchangerateuniversal.model.CryptoModel
import kz.ab.exchangerateuniversal.network.Apifactory
import kz.ab.exchangerateuniversal.network.ExchangeRateRepository
import kz.ab.exchangerateuniversal.utils.Ads

class CryptoViewModel : ViewModel() {
    private val repository = ExchangeRateRepository(Apifactory.api)
    var cryptoLiveData = MutableLiveData<MutableList<CryptoModel>>()
    private var crypto: MutableList<CryptoModel> = ArrayList()

    var nativeAdsLiveData = MutableLiveData<List<NativeAd>>()
    private var adLoader: AdLoader? = null
    private val mNativeAds = mutableListOf<NativeAd>()
    private var retryCount = 0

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
                            it.loadAds(AdRequest.Builder().build(), 4)
                        }
                    }
                }
            })
            .build()
        // Four ads match the four slots the fragment fills.
        adLoader!!.loadAds(AdRequest.Builder().build(), 4)
    }
}
