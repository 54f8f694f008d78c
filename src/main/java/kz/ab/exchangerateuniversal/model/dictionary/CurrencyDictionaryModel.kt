package kz.ab.exchangerateuniversal.model.dictionary

/**
 * The currencies dictionary: dict.key[i] is a code, dict.dict[i].string[0] its symbol.
 */
class CurrencyDictionaryModel(var dict: Dict? = null) {
    class Dict(var key: List<String>? = null, var dict: List<Entry>? = null)
    class Entry(var string: List<String>? = null)
}
