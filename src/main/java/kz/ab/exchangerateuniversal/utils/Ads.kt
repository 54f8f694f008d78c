/*
 * Maps the running app's package name to an ad unit ID string for native, interstitial and
 * rewarded ads, so one code base can serve several package builds. Each method is a stateless
 * lookup in the companion object that takes only a Context and returns an empty string when the
 * package is not listed.
 */
package kz.ab.exchangerateuniversal.utils

import android.content.Context

/**
 * The class holds no state, and its members are reached through the companion, as in
 * Ads.getNativeAdsId(context).
 */
class Ads {
    companion object {

        const val TEST_NATIVE_ID = "ca-app-pub-3940256099942544/2247696110"

        // ID рекламного блока выбирается по имени пакета приложения
        fun getNativeAdsId(context: Context): String {
            // Matching is exact equality on the whole package name, so "ab.exchangerate" matches
            // only that package and not "ab.exchangerateua". Any unlisted package falls to else
            // and gets "".
            return when (context.packageName){
                "ab.exchangerateua" -> "YOUR_NATIVE_AD_UNIT_ID_UA"
                "ab.exchangerateby" -> "YOUR_NATIVE_AD_UNIT_ID_BY"
                "ab.exchangerateam" -> "YOUR_NATIVE_AD_UNIT_ID_AM"
                "ab.exchangerateuz" -> "YOUR_NATIVE_AD_UNIT_ID_UZ"
                "ab.exchangerate" -> "YOUR_NATIVE_AD_UNIT_ID_KZ"
                "ab.exchangerateru" -> "YOUR_NATIVE_AD_UNIT_ID_RU"
                "ab.exchangeratemd" -> "YOUR_NATIVE_AD_UNIT_ID_MD"
                "ab.exchangerateaz" -> "YOUR_NATIVE_AD_UNIT_ID_AZ"
                "ab.exchangeratetj" -> "YOUR_NATIVE_AD_UNIT_ID_TJ"
                "ab.exchangeratetm" -> "YOUR_NATIVE_AD_UNIT_ID_TM"
                "ab.exchangeratekg" -> "YOUR_NATIVE_AD_UNIT_ID_KG"
                "ab.exchangeratege" -> "YOUR_NATIVE_AD_UNIT_ID_GE"
                else -> ""
            }
        }

        /**
         * The return type is nullable, but every branch returns a non-null String, so an unknown
         * package yields "" rather than null.
         */
        fun getInterstitialAdsId(context: Context): String? {
            return when (context.packageName){
                "ab.exchangerateua" -> "YOUR_INTERSTITIAL_AD_UNIT_ID_UA"
                "ab.exchangerateby" -> "YOUR_INTERSTITIAL_AD_UNIT_ID_BY"
                "ab.exchangerateam" -> "YOUR_INTERSTITIAL_AD_UNIT_ID_AM"
                "ab.exchangerateuz" -> "YOUR_INTERSTITIAL_AD_UNIT_ID_UZ"
                "ab.exchangerate" -> "YOUR_INTERSTITIAL_AD_UNIT_ID_KZ"
                "ab.exchangerateru" -> "YOUR_INTERSTITIAL_AD_UNIT_ID_RU"
                "ab.exchangeratemd" -> "YOUR_INTERSTITIAL_AD_UNIT_ID_MD"
                "ab.exchangerateaz" -> "YOUR_INTERSTITIAL_AD_UNIT_ID_AZ"
                "ab.exchangeratetj" -> "YOUR_INTERSTITIAL_AD_UNIT_ID_TJ"
                "ab.exchangeratetm" -> "YOUR_INTERSTITIAL_AD_UNIT_ID_TM"
                "ab.exchangeratekg" -> "YOUR_INTERSTITIAL_AD_UNIT_ID_KG"
                "ab.exchangeratege" -> "YOUR_INTERSTITIAL_AD_UNIT_ID_GE"
                else -> ""
            }
        }

        /**
         * Only "ab.exchangerateuz" has a rewarded unit here, and every other package gets "".
         */
        fun getRewardedAdsId(context: Context): String {
            return when (context.packageName){
                "ab.exchangerateuz" -> "YOUR_REWARDED_AD_UNIT_ID_UZ"
                else -> ""
            }
        }

    }
}
