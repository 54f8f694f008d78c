package kz.ab.exchangerateuniversal.model

/**
 * One interbank rate of the current country.
 */
class ExchangerateIBModel(
    var code: String? = null,
    var value: String? = null
)
