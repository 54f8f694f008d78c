package kz.ab.exchangerateuniversal.model

/**
 * One national-bank rate: value is the price of amount units of code, as the server sends it.
 */
class ExchangerateModel(
    var code: String? = null,
    var value: String? = null,
    var amount: String? = null
)
