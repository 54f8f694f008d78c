package kz.ab.exchangerateuniversal

import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Holds an ad_crypto_unified row. Its root is the NativeAdView, and the asset views are registered
 * with it once here, so every bind only fills them.
 */
class UnifiedNativeAdViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val adView: NativeAdView = view as NativeAdView

    init {
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_app_icon)
        adView.priceView = adView.findViewById(R.id.ad_price)
        adView.storeView = adView.findViewById(R.id.ad_store)
        adView.starRatingView = adView.findViewById(R.id.ad_stars)
        adView.advertiserView = adView.findViewById(R.id.ad_advertiser)
    }

    /**
     * Fills the row as CryptoAdapter does: optional assets are hidden when absent and shown when
     * present, so a recycled row never keeps an earlier ad's asset.
     */
    fun populateNativeAdView(nativeAd: NativeAd) {
        (adView.headlineView as TextView).text = nativeAd.headline
        showText(adView.bodyView, nativeAd.body)
        showText(adView.callToActionView, nativeAd.callToAction)
        showText(adView.priceView, nativeAd.price)
        showText(adView.storeView, nativeAd.store)
        showText(adView.advertiserView, nativeAd.advertiser)
        if (nativeAd.icon == null) {
            adView.iconView?.visibility = View.GONE
            // view2 follows the icon's visibility.
            adView.findViewById<View>(R.id.view2)?.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(nativeAd.icon?.drawable)
            adView.iconView?.visibility = View.VISIBLE
            adView.findViewById<View>(R.id.view2)?.visibility = View.VISIBLE
        }
        if (nativeAd.starRating == null) {
            adView.starRatingView?.visibility = View.GONE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
            adView.starRatingView?.visibility = View.VISIBLE
        }
        // Tells the Mobile Ads SDK that the view is filled with this ad.
        adView.setNativeAd(nativeAd)
    }

    private fun showText(view: View?, text: String?) {
        if (text == null) {
            view?.visibility = View.GONE
        } else {
            view?.visibility = View.VISIBLE
            (view as TextView).text = text
        }
    }
}
