package kz.ab.exchangerateuniversal.model

/**
 * A converter row: value is the price of one unit in the country's currency, sum the amount shown.
 */
class ConverterModel {
    var code: String? = null
    var value: String? = null
    var fullname: String? = null
    var imageres: String? = null
    var sum: String? = null
}
