package kz.ab.exchangerateuniversal.model

/**
 * A settings row with a title and the current value.
 */
class SettingsMainModel(val title: String, var value: String)
