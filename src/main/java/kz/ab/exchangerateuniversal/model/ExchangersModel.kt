package kz.ab.exchangerateuniversal.model

/**
 * An exchange office with the buy and sell prices of each currency it trades. date is UTC.
 */
class ExchangersModel(
    var name: String? = null,
    var tel: String? = null,
    var url: String? = null,
    var date: String? = null,
    var currency: List<Currency>? = null
) {
    class Currency(
        var code: String? = null,
        var buy: String? = null,
        var sell: String? = null
    )
}
