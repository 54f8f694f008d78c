package kz.ab.exchangerateuniversal.model

/**
 * A coin priced in USD; change starts with "-" when the price fell.
 */
class CryptoModel(
    var code: String? = null,
    var name: String? = null,
    var value: String? = null,
    var amount: String? = null,
    var change: String? = null,
    var urlImage: String? = null
)
