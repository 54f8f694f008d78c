/*
 * Holds app-wide constants and static helpers in a companion object: endpoint URLs, preference
 * keys, the supported language and country tables, and per-country lookups for archive rate
 * sources. The storage helpers each open a new TinyDB over the given Context and read or write
 * under the key constants declared here. Saved currency lists are kept per country by appending
 * "_<code>" to the key. The currency dictionary under CURRENCIES_DICTIONARY must already be stored
 * before parseSymbols or parseNames runs, since both parse it with Gson and dereference its arrays
 * with !!. getArchiveUrl and getArchiveDateFormat cover the same eight currency codes.
 */
package kz.ab.exchangerateuniversal.utils

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import java.io.UnsupportedEncodingException
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.model.CountryModel
import kz.ab.exchangerateuniversal.model.dictionary.CurrencyDictionaryModel

class Constant {

    companion object {

        const val RESOURCES_URL = "https://www.api-host.example/api/resources/resources.json"
        const val CRYPTO_URL = "https://www.api-host.example/api/resources/cryptocurrency.json"
        const val EXCHANGERS_URL = "https://www.api-host.example/api/exchangers/"
        const val NB_URL = "https://api-host.example/api/NB/"
        const val IB_URL = "https://www.api-host.example/api/IB/"
        const val IMG_URL = "https://www.api-host.example/img/"
        /**
         * Each history URL ends with "fsym=", so a coin symbol goes at the end; all are priced in
         * USD, and their limits give 60 one-minute, 24 hourly, 30 daily and 365 daily points for
         * URLs 1 to 4.
         */
        const val CRYPTO_HISTORY_URL_1 =
            "https://min-api.cryptocompare.com/data/histominute?tsym=USD&limit=60&aggregate=1&fsym="
        const val CRYPTO_HISTORY_URL_2 =
            "https://min-api.cryptocompare.com/data/histohour?aggregate=1&e=CCCAGG&limit=24&tsym=USD&fsym="
        const val CRYPTO_HISTORY_URL_3 =
            "https://min-api.cryptocompare.com/data/histoday?aggregate=1&e=CCCAGG&limit=30&tsym=USD&fsym="
        const val CRYPTO_HISTORY_URL_4 =
            "https://min-api.cryptocompare.com/data/histoday?aggregate=1&e=CCCAGG&limit=365&tsym=USD&fsym="


        /**
         * Prefix ending in "id=", so an app id is expected after it.
         */
        var shareUrl: String = "market://details?id="

        // Native display names of the supported UI languages, keyed by language code
        var languages: HashMap<String, String> = object : HashMap<String, String>() {
            // The init block of the anonymous HashMap subclass fills the 13 entries at
            // construction; HashMap iteration order does not follow this insertion order.
            init {
                put("en", "English")
                put("ru", "Русский")
                put("kk", "Қазақ тілі")
                put("tg", "Тоҷикӣ")
                put("be", "Беларуская")
                put("uk", "Українська")
                put("az", "Azərbaycan")
                put("hy", "հայերեն")
                put("tk", "Türkmen dili")
                put("ro", "Română")
                put("uz", "O'zbek")
                put("ky", "Кыргызча")
                put("ka", "ქართული")
            }
        }

        /**
         * Preference keys for TinyDB; the two SAVED_*_CURRENCIES keys are only used as prefixes
         * with "_<code>" appended.
         */
        const val CURRENT_LOCALE: String = "current_locale"
        const val CURRENT_THEME: String = "current_theme"
        const val CURRENT_COUNTRY: String = "current_country"
        const val CURRENCIES_DICTIONARY: String = "currencies_dictionary"
        const val SAVED_PUSH_STATUS: String = "saved_push_status"
        const val SAVED_FAVOURITE_CURRENCIES: String = "saved_favourite_currencies"
        const val SAVED_CONVERTER_CURRENCIES: String = "saved_converter_currencies"


        /**
         * Builds a new list of 12 entries on each call, pairing a currency code with a localized
         * country name, so the names follow the Context's current locale.
         */
        fun getCountries(context: Context): List<CountryModel> {
            return listOf(
                CountryModel("KZT", context.getString(R.string.s_kazakhstan)),
                CountryModel("RUB", context.getString(R.string.s_russia)),
                CountryModel("KGS", context.getString(R.string.s_kyrgyzstan)),
                CountryModel("UAH", context.getString(R.string.s_ukraine)),
                CountryModel("BYN", context.getString(R.string.s_belarus)),
                CountryModel("AMD", context.getString(R.string.s_armenia)),
                CountryModel("UZS", context.getString(R.string.s_uzbekistan)),
                CountryModel("TJS", context.getString(R.string.s_tajikistan)),
                CountryModel("MDL", context.getString(R.string.s_moldova)),
                CountryModel("TMT", context.getString(R.string.s_turkmenistan)),
                CountryModel("AZN", context.getString(R.string.s_azerbaijan)),
                CountryModel("GEL", context.getString(R.string.s_georgia))
            )
        }

        /**
         * Builds an HTTP Basic Authorization value by encoding a "user:password" string as UTF-8
         * and then Base64. NO_WRAP keeps line breaks out of the header value. If the charset
         * throws, the bytes stay an empty array.
         */
        fun getAuthToken(): String {
            var data = ByteArray(0)
            try {
                data = "USERNAME:PASSWORD".toByteArray(charset("UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            return "Basic " + Base64.encodeToString(data, Base64.NO_WRAP)
        }

        /**
         * Returns null for codes with no archive source here, namely AMD, GEL, KGS and TMT, so
         * callers get a nullable String.
         */
        fun getArchiveUrl(currentCountry: String) = when (currentCountry) {
            "AZN" -> "https://www.cbar.az/currencies/"
            "BYN" -> "https://www.nbrb.by/Services/XmlExRates.aspx?ondate="
            "KZT" -> "https://www.nationalbank.kz/rss/get_rates.cfm?fdate="
            "MDL" -> "https://bnm.md/ru/official_exchange_rates?get_xml=1&date="
            "RUB" -> "https://www.cbr.ru/scripts/XML_daily.asp?date_req="
            "TJS" -> "http://nbt.tj/ru/kurs/export_xml.php?export=xmlout&date="
            "UAH" -> "https://bank.gov.ua/NBUStatService/v1/statdirectory/exchange?date="
            "UZS" -> "https://cbu.uz/ru/arkhiv-kursov-valyut/xml/all/"
            else -> null
        }

        /**
         * Date patterns differ by source, e.g. 5 March 2024 is "05.03.2024" for RUB, "03.05.2024"
         * for BYN and "20240305" for UAH; unlisted codes give null.
         */
        fun getArchiveDateFormat(currentCountry: String) = when (currentCountry) {
            "AZN" -> "dd.MM.yyyy"
            "BYN" -> "MM.dd.yyyy"
            "KZT" -> "dd.MM.yyyy"
            "MDL" -> "dd.MM.yyyy"
            "RUB" -> "dd.MM.yyyy"
            "TJS" -> "yyyy-MM-dd"
            "UAH" -> "yyyyMMdd"
            "UZS" -> "yyyy-MM-dd"
            else -> null
        }

        /**
         * Only AZN and UZS have a suffix; every other code, including ones with no archive URL,
         * gets an empty string.
         */
        fun getArchivePostUrl(currentCountry: String) = when (currentCountry) {
            "AZN" -> ".xml"
            "UZS" -> "/"
            else -> ""
        }

        /**
         * Maps the installed package name to its home currency; any package not listed falls back
         * to "RUB".
         */
        fun getDefaultCountry(context: Context) = when (context.packageName) {
            "ab.exchangerate" -> "KZT"
            "ab.exchangerateam" -> "AMD"
            "ab.exchangerateaz" -> "AZN"
            "ab.exchangerateby" -> "BYN"
            "ab.exchangeratege" -> "GEL"
            "ab.exchangeratekg" -> "KGS"
            "ab.exchangeratemd" -> "MDL"
            "ab.exchangerateru" -> "RUB"
            "ab.exchangeratetj" -> "TJS"
            "ab.exchangeratetm" -> "TMT"
            "ab.exchangerateua" -> "UAH"
            "ab.exchangerateuz" -> "UZS"
            else -> "RUB"
        }

        /**
         * Reads the stored dictionary JSON and walks dict.key and dict.dict as parallel arrays by
         * index. Entry i supplies the first element of its string list as the symbol for key i,
         * and entries whose list is null are left out of the map. Both arrays must be present, or
         * the !! throws.
         */
        fun parseSymbols(context: Context): Map<String, String> {
            val tinyDB = TinyDB(context)
            val json = tinyDB.getString(CURRENCIES_DICTIONARY)

            val response = Gson().fromJson(json, CurrencyDictionaryModel::class.java)

            val symbols: MutableMap<String, String> = HashMap()

            response.dict?.key?.indices!!.forEach { i ->
                response.dict?.dict!![i].string?.get(0)?.let { symbols[response.dict?.key!![i]] = it }
            }

            return symbols
        }

        /**
         * Maps each dictionary key to a string resource of the same name, e.g. key "USD" gives the
         * resource named USD if one exists, else "USD" itself.
         */
        fun parseNames(context: Context): Map<String, String> {
            val tinyDB = TinyDB(context)
            val json = tinyDB.getString(CURRENCIES_DICTIONARY)

            val response = Gson().fromJson(json, CurrencyDictionaryModel::class.java)

            val names: MutableMap<String, String> = HashMap()

            val packageName = context.packageName

            response.dict?.key?.indices!!.forEach { i ->
                names[response.dict?.key?.get(i)!!] = getStringResourceByName(context, response.dict?.key?.get(i)!!, packageName)!!
            }

            return names
        }

        /**
         * getIdentifier returns 0 when no string resource has this name, and the name is then
         * returned unchanged, so the result is never null despite the nullable type.
         */
        fun getStringResourceByName(
            context: Context,
            name: String,
            packageName: String
        ): String? {
            val resId = context.resources.getIdentifier(name, "string", packageName)
            return if (resId == 0) {
                name
            } else {
                context.getString(resId)
            }
        }

        /**
         * Seeds an empty list with "USD" and writes it back, so later reads find a stored list.
         * Removing every entry makes the next call seed it again.
         */
        fun getSavedConverterCurrencies(context: Context, code: String): ArrayList<String> {
            val tinyDB = TinyDB(context)
            val currencies: ArrayList<String> =
                tinyDB.getListString("${SAVED_CONVERTER_CURRENCIES}_$code")

            if (currencies.isEmpty()) {
                currencies.add("USD")
                tinyDB.putListString("${SAVED_CONVERTER_CURRENCIES}_$code", currencies)
            }

            return currencies
        }

        /**
         * Appends with no duplicate check, so saving the same name twice stores it twice.
         */
        fun saveFavoriteConverterCurrency(context: Context, code: String, name: String?) {
            val tinyDB = TinyDB(context)
            val currencies = tinyDB.getListString("${SAVED_CONVERTER_CURRENCIES}_$code")
            currencies.add(name)
            tinyDB.putListString("${SAVED_CONVERTER_CURRENCIES}_$code", currencies)
        }

        /**
         * ArrayList.remove(Object) drops only the first match, so one call leaves any duplicate in
         * place.
         */
        fun removeFavoriteConverterCurrency(context: Context, code: String, name: String?) {
            val tinyDB = TinyDB(context)
            val currencies = tinyDB.getListString("${SAVED_CONVERTER_CURRENCIES}_$code")
            currencies.remove(name)
            tinyDB.putListString("${SAVED_CONVERTER_CURRENCIES}_$code", currencies)
        }

        /**
         * Same seeding rule as the converter list but with three defaults, stored e.g. under
         * "saved_favourite_currencies_KZT" when code is "KZT".
         */
        fun getSavedCurrencies(context: Context, code: String): ArrayList<String> {
            val tinyDB = TinyDB(context)
            val currencies: ArrayList<String> =
                tinyDB.getListString("${SAVED_FAVOURITE_CURRENCIES}_$code")

            if (currencies.isEmpty()) {
                currencies.add("USD")
                currencies.add("EUR")
                currencies.add("RUB")
                tinyDB.putListString("${SAVED_FAVOURITE_CURRENCIES}_$code", currencies)
            }

            return currencies
        }

        fun saveFavoriteCurrency(context: Context, code: String, name: String?) {
            val tinyDB = TinyDB(context)
            val currencies = tinyDB.getListString("${SAVED_FAVOURITE_CURRENCIES}_$code")
            currencies.add(name)
            tinyDB.putListString("${SAVED_FAVOURITE_CURRENCIES}_$code", currencies)
        }

        fun removeFavoriteCurrency(context: Context, code: String, name: String?) {
            val tinyDB = TinyDB(context)
            val currencies = tinyDB.getListString("${SAVED_FAVOURITE_CURRENCIES}_$code")
            currencies.remove(name)
            tinyDB.putListString("${SAVED_FAVOURITE_CURRENCIES}_$code", currencies)
        }

        fun savePushStatus(context: Context, value: Boolean) {
            val tinyDB = TinyDB(context)
            tinyDB.putBoolean(SAVED_PUSH_STATUS, value)
        }

        /**
         * Returns whatever TinyDB.getBoolean yields for the key, even if savePushStatus was never
         * called.
         */
        fun getPushStatus(context: Context): Boolean? {
            val tinyDB = TinyDB(context)
            return tinyDB.getBoolean(SAVED_PUSH_STATUS)
        }
    }
}
