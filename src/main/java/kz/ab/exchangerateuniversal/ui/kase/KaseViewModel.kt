/*
 * Fetches the interbank rates of KZT on the IO dispatcher and publishes them through ratesLiveData
 * to an observing screen. Each getRates call starts its own coroutine in viewModelScope, which is
 * cancelled when the view model is cleared.
 */
package kz.ab.exchangerateuniversal.ui.kase

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.ab.exchangerateuniversal.model.ExchangerateModel
import kz.ab.exchangerateuniversal.network.Apifactory
import kz.ab.exchangerateuniversal.network.ExchangeRateRepository
import kz.ab.exchangerateuniversal.utils.Constant

class KaseViewModel : ViewModel() {
    private val repository = ExchangeRateRepository(Apifactory.api)
    var ratesLiveData = MutableLiveData<List<ExchangerateModel>>()

    /**
     * Loads the interbank rates of KZT, each for one unit. A failure posts an empty list, so the
     * refresh spinner always stops.
     */
    fun getRates() {
        viewModelScope.launch {
            var rates: List<ExchangerateModel> = emptyList()
            try {
                rates = withContext(Dispatchers.IO) {
                    // The rate file is chosen by appending the base code to Constant.IB_URL. Each
                    // entry keeps only its code and value, with "1" set as its nominal.
                    repository.getRatesIB(Constant.IB_URL + "KZT.json")
                        .map { ExchangerateModel(it.code, it.value, "1") }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // postValue is used, so the list reaches observers on the main thread even if this
            // coroutine were moved to another dispatcher.
            ratesLiveData.postValue(rates)
        }
    }
}
