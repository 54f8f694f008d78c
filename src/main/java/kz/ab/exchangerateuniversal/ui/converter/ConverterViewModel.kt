/*
 * Fetches the converter's data in one coroutine on the ViewModel scope. Fiat rates come from the
 * given URL and crypto prices from a fixed URL; each is read on the IO dispatcher and posted to
 * its own LiveData. The two loads run one after the other, not in parallel, and a failure in the
 * first does not stop the second.
 */
package kz.ab.exchangerateuniversal.ui.converter

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.ab.exchangerateuniversal.model.CryptoModel
import kz.ab.exchangerateuniversal.model.ExchangerateModel
import kz.ab.exchangerateuniversal.network.Apifactory
import kz.ab.exchangerateuniversal.network.ExchangeRateRepository
import kz.ab.exchangerateuniversal.utils.Constant

class ConverterViewModel : ViewModel() {
    private val repository = ExchangeRateRepository(Apifactory.api)
    var ratesLiveData = MutableLiveData<MutableList<ExchangerateModel>>()
    var cryptoLiveData = MutableLiveData<MutableList<CryptoModel>>()

    /**
     * Loads the rates from url, then the crypto prices. The rates are posted first, because the
     * converter builds its rows when the crypto arrives. Either part that fails is posted empty.
     */
    fun getRates(url: String) {
        viewModelScope.launch {
            // Starts as an empty list, so the catch path still has a list to post.
            var exchangeRates: MutableList<ExchangerateModel> = ArrayList()
            try {
                withContext(Dispatchers.IO) {
                    exchangeRates = repository.getRates(url).toMutableList()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            ratesLiveData.postValue(exchangeRates)

            // The same pattern as above: a failed crypto load leaves this empty list to be posted.
            var crypto: MutableList<CryptoModel> = ArrayList()
            try {
                withContext(Dispatchers.IO) {
                    crypto = repository.getCrypto(Constant.CRYPTO_URL).toMutableList()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // postValue is used, so observers receive the list on the main thread.
            cryptoLiveData.postValue(crypto)
        }
    }
}
