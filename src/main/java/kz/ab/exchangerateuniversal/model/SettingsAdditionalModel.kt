package kz.ab.exchangerateuniversal.model

/**
 * A settings row with a title and an icon resource.
 */
class SettingsAdditionalModel(val title: String, val image: Int)
