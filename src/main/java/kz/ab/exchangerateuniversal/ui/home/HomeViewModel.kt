package kz.ab.exchangerateuniversal.ui.home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.ab.exchangerateuniversal.MainActivity
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.model.CryptoModel
import kz.ab.exchangerateuniversal.model.ExchangerateIBModel
import kz.ab.exchangerateuniversal.model.ExchangerateModel
import kz.ab.exchangerateuniversal.model.ExchangersModel
import kz.ab.exchangerateuniversal.model.ResourcesModel
import kz.ab.exchangerateuniversal.network.Apifactory
import kz.ab.exchangerateuniversal.network.ExchangeRateRepository
import kz.ab.exchangerateuniversal.utils.Constant
import kz.ab.exchangerateuniversal.utils.NativeAdsLoader

class HomeViewModel : ViewModel() {
    private val repository = ExchangeRateRepository(Apifactory.api)
    var ratesLiveData = MutableLiveData<MutableList<ExchangerateModel>>()
    var ratesIBLiveData = MutableLiveData<MutableList<ExchangerateIBModel>>()
    var exchangersLiveData = MutableLiveData<MutableList<ExchangersModel>>()
    var cryptoLiveData = MutableLiveData<MutableList<CryptoModel>>()
    var resourcesLiveData = MutableLiveData<MutableList<ResourcesModel>>()

    // The home list: each section's favourites under its title.
    var mainListWithAds = MutableLiveData<MutableList<Any>>()

    // The index right after the national-bank rows, where the home puts its ad; 0 when there are
    // none.
    var ratesSizesLiveData = MutableLiveData<Int>()

    // The home shows one ad, after the rate rows, so each new list asks for one fresh ad.
    private val nativeAds = NativeAdsLoader(1, fresh = true)
    val nativeAdsLiveData get() = nativeAds.liveData

    /**
     * Loads the national-bank rates from url, then the country's interbank rates, exchangers,
     * crypto and resources. A part that fails stays empty and the others still load.
     */
    fun getRates(url: String, country: String, activity: MainActivity) {
        viewModelScope.launch {
            val rates = loadOrEmpty { repository.getRates(url) }
            val ratesIB = loadOrEmpty { repository.getRatesIB(Constant.IB_URL + country + ".json") }
            val exchangers =
                loadOrEmpty { repository.getExchangers(Constant.EXCHANGERS_URL + country + ".json") }
            val crypto = loadOrEmpty { repository.getCrypto(Constant.CRYPTO_URL) }
            val resources = loadOrEmpty { repository.getResources(Constant.RESOURCES_URL) }

            // Resources go last: the favourites and settings screens build their lists when they
            // arrive, reading the other parts from the activity.
            ratesLiveData.postValue(rates)
            ratesIBLiveData.postValue(ratesIB)
            exchangersLiveData.postValue(exchangers)
            cryptoLiveData.postValue(crypto)
            resourcesLiveData.postValue(resources)

            val favourites = Constant.getSavedCurrencies(activity, country)
            val list: MutableList<Any> = ArrayList()
            val favRates = rates.filter { favourites.contains(it.code) }
            addSection(list, activity.getString(R.string.s_exchange_rates), favRates)
            val ratesSize = list.size
            // Interbank favourites are saved with the "IB_" prefix, exchangers by name.
            addSection(list, activity.getString(R.string.s_interbank),
                ratesIB.filter { favourites.contains("IB_" + it.code) })
            addSection(list, activity.getString(R.string.s_exchangers),
                exchangers.filter { it.currency?.isNotEmpty() == true && favourites.contains(it.name) })
            addSection(list, activity.getString(R.string.s_cryptocurrency),
                crypto.filter { favourites.contains(it.code) })
            addSection(list, activity.getString(R.string.s_resources),
                resources.filter { favourites.contains(it.code) })

            // The list comes before its size: the home's ad observer reads both.
            mainListWithAds.postValue(list)
            ratesSizesLiveData.postValue(ratesSize)

            if (activity.rewardedOn) nativeAds.load(activity)
        }
    }

    private fun addSection(list: MutableList<Any>, title: String, items: List<Any>) {
        if (items.isEmpty()) return
        list.add(title)
        list.addAll(items)
    }

    private suspend fun <T> loadOrEmpty(load: suspend () -> List<T>): MutableList<T> {
        return try {
            withContext(Dispatchers.IO) { load().toMutableList() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            mutableListOf()
        }
    }
}
