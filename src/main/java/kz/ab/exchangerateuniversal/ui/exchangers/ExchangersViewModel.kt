package kz.ab.exchangerateuniversal.ui.exchangers

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.ab.exchangerateuniversal.MainActivity
import kz.ab.exchangerateuniversal.model.ExchangersModel
import kz.ab.exchangerateuniversal.network.Apifactory
import kz.ab.exchangerateuniversal.network.ExchangeRateRepository
import kz.ab.exchangerateuniversal.utils.NativeAdsLoader

class ExchangersViewModel : ViewModel() {
    private val repository = ExchangeRateRepository(Apifactory.api)
    var exchangersLiveData = MutableLiveData<MutableList<ExchangersModel>>()
    private var exchangers: MutableList<ExchangersModel> = ArrayList()

    // Three ads match the slots the fragment fills (rows 8, 17 and 25).
    private val nativeAds = NativeAdsLoader(3)
    val nativeAdsLiveData get() = nativeAds.liveData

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

    fun loadNative(context: Context) = nativeAds.load(context)
}
