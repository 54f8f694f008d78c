package kz.ab.exchangerateuniversal.network

import kz.ab.exchangerateuniversal.model.CryptoModel
import kz.ab.exchangerateuniversal.model.ExchangerateIBModel
import kz.ab.exchangerateuniversal.model.ExchangerateModel
import kz.ab.exchangerateuniversal.model.ExchangersModel
import kz.ab.exchangerateuniversal.model.ResourcesModel
import kz.ab.exchangerateuniversal.model.cryptohistory.CryptoHistoryModel

/**
 * Each call throws on a network, HTTP or parse failure; the view models decide what to show then.
 */
class ExchangeRateRepository(private val api: ExchangeRateApi) {

    suspend fun getRates(url: String): List<ExchangerateModel> = api.getRates(url)

    suspend fun getRatesIB(url: String): List<ExchangerateIBModel> = api.getRatesIB(url)

    suspend fun getExchangers(url: String): List<ExchangersModel> = api.getExchangers(url)

    suspend fun getCrypto(url: String): List<CryptoModel> = api.getCrypto(url)

    suspend fun getResources(url: String): List<ResourcesModel> = api.getResources(url)

    suspend fun getCryptoHistory(url: String): CryptoHistoryModel = api.getCryptoHistory(url)

    /**
     * The archive answer's bytes, undecoded.
     */
    suspend fun getArchive(url: String): ByteArray = api.getArchive(url).use { it.bytes() }
}
