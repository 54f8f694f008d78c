/*
 * Loads a coin's price history for each chart on request. Each call reads the given URL on the IO
 * dispatcher and posts the result to the LiveData chosen by n. The four charts therefore fill
 * independently, in whatever order their requests finish.
 */
package kz.ab.exchangerateuniversal.ui.crypto

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.ab.exchangerateuniversal.model.cryptohistory.CryptoHistoryModel
import kz.ab.exchangerateuniversal.network.Apifactory
import kz.ab.exchangerateuniversal.network.ExchangeRateRepository

class ChartsViewModel : ViewModel() {
    private val repository = ExchangeRateRepository(Apifactory.api)

    // One history per chart: hour, day, month and year.
    var cryptoLiveData1 = MutableLiveData<CryptoHistoryModel?>()
    var cryptoLiveData2 = MutableLiveData<CryptoHistoryModel?>()
    var cryptoLiveData3 = MutableLiveData<CryptoHistoryModel?>()
    var cryptoLiveData4 = MutableLiveData<CryptoHistoryModel?>()

    /**
     * n (1 to 4) picks the chart the answer goes to. A failed load posts null, which the chart
     * skips.
     */
    fun getCryptoHistory(url: String, n: Int) {
        // Any n outside 1 to 4 returns before launching, so nothing is loaded or posted.
        val liveData = when (n) {
            1 -> cryptoLiveData1
            2 -> cryptoLiveData2
            3 -> cryptoLiveData3
            4 -> cryptoLiveData4
            else -> return
        }
        viewModelScope.launch {
            // Stays null when the load throws, so the chart still receives a value.
            var history: CryptoHistoryModel? = null
            try {
                withContext(Dispatchers.IO) {
                    history = repository.getCryptoHistory(url)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // When a chart is requested twice, the later post replaces the earlier history.
            liveData.postValue(history)
        }
    }
}
