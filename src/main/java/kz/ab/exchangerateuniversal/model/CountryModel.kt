package kz.ab.exchangerateuniversal.model

/**
 * A country, known by its currency code.
 */
class CountryModel(val code: String, val name: String)
