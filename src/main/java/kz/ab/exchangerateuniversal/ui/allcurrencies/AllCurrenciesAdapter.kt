/*
 * Drives a list of national-bank rates mixed with native ads. getItemViewType picks the row kind
 * by checking whether the entry is a NativeAd, and onCreateViewHolder inflates the matching
 * layout. onBindViewHolder either hands the ad to UnifiedNativeAdViewHolder or fills a rate row
 * with a flag image, a unit label, a name looked up in names and the value followed by the
 * country's symbol.
 */
package kz.ab.exchangerateuniversal.ui.allcurrencies

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.nativead.NativeAd
import kz.ab.exchangerateuniversal.MainActivity
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.UnifiedNativeAdViewHolder
import kz.ab.exchangerateuniversal.model.ExchangerateModel
import kz.ab.exchangerateuniversal.utils.Constant

/**
 * Rates of the current country mixed with NativeAd entries; used by All currencies and Archive.
 * A rate for more than one unit shows the unit count with its code, e.g. "100 RUB".
 */
class AllCurrenciesAdapter(
    private val list: MutableList<Any>,
    private val names: Map<String, String>,
    private val symbols: Map<String, String>,
    private val currentCountry: String,
    private val activity: MainActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * getItemViewType returns these two values and onCreateViewHolder tests for them, so both
     * sides must agree.
     */
    private val RATE_TYPE = 0
    private val AD_TYPE = 1

    inner class RateViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgFlag: ImageView = view.findViewById(R.id.imgFlag)
        val tvCode: TextView = view.findViewById(R.id.tvCode)
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvValue: TextView = view.findViewById(R.id.tvValue)
    }

    override fun getItemViewType(position: Int): Int {
        // Any entry that is not a NativeAd is cast to ExchangerateModel in onBindViewHolder.
        return if (list[position] is NativeAd) AD_TYPE else RATE_TYPE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == AD_TYPE) {
            UnifiedNativeAdViewHolder(inflater.inflate(R.layout.ad_crypto_unified, parent, false))
        } else {
            RateViewHolder(inflater.inflate(R.layout.fragment_all_currencies_item, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is UnifiedNativeAdViewHolder) {
            holder.populateNativeAdView(list[position] as NativeAd)
            return
        }
        val rate = list[position] as ExchangerateModel
        val h = holder as RateViewHolder
        // The flag URL is IMG_URL plus the code plus ".png". Glide replaces any earlier request on
        // the recycled imgFlag.
        Glide.with(activity).load(Constant.IMG_URL + rate.code + ".png").into(h.imgFlag)
        val amount = rate.amount
        // A null, empty or "1" amount shows the code alone. For example, amount "10" with code
        // "JPY" gives "10 JPY", while "1" with "USD" gives "USD".
        h.tvCode.text = if (amount.isNullOrEmpty() || amount == "1") rate.code else "$amount ${rate.code}"
        // A code that has no entry in names is shown in place of a name.
        h.tvName.text = names[rate.code] ?: rate.code
        // With no symbol for the country, the value ends in a trailing space.
        h.tvValue.text = "${rate.value} ${symbols[currentCountry] ?: ""}"
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
