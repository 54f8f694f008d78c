package kz.ab.exchangerateuniversal.model

/**
 * A commodity priced in USD; change starts with "-" or "+" when the price moved.
 */
class ResourcesModel(
    var code: String? = null,
    var name: String? = null,
    var value: String? = null,
    var change: String? = null
)
