package kz.ab.exchangerateuniversal.ui.exchangers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.NativeAd
import kz.ab.exchangerateuniversal.MainActivity
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.UnifiedNativeAdViewHolder

/**
 * One office's rates: code, buy and sell are parallel lists read by the same index. A row with an
 * empty code is an ad slot and shows the next of nativeAds.
 */
class DetailExchangersAdapter(
    private val code: ArrayList<String>?,
    private val buy: ArrayList<String>?,
    private val sell: ArrayList<String>?,
    private val symbols: Map<String, String>,
    private val names: Map<String, String>,
    private val currentCountry: String,
    private val nativeAds: MutableList<NativeAd>,
    private val activity: MainActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val RATE_TYPE = 0
    private val AD_TYPE = 1

    inner class RateViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCode: TextView = view.findViewById(R.id.tvCode)
        val tvBuy: TextView = view.findViewById(R.id.tvBuy)
        val tvSell: TextView = view.findViewById(R.id.tvSell)
    }

    override fun getItemViewType(position: Int): Int {
        return if (code!![position] == "" && nativeAds.isNotEmpty()) AD_TYPE else RATE_TYPE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == AD_TYPE) {
            UnifiedNativeAdViewHolder(inflater.inflate(R.layout.ad_crypto_unified, parent, false))
        } else {
            RateViewHolder(inflater.inflate(R.layout.fragment_detail_exchangers_item, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is UnifiedNativeAdViewHolder) {
            // The n-th ad slot shows the n-th ad, wrapping round when slots outnumber ads.
            val slot = (0 until position).count { code!![it] == "" }
            holder.populateNativeAdView(nativeAds[slot % nativeAds.size])
            return
        }
        val h = holder as RateViewHolder
        val symbol = symbols[currentCountry] ?: ""
        h.tvCode.text = code!![position]
        h.tvCode.contentDescription = names[code[position]]
        h.tvBuy.text = "${buy!![position]} $symbol"
        h.tvSell.text = "${sell!![position]} $symbol"
    }

    // A missing Code argument leaves the list null, and then there are no rows.
    override fun getItemCount(): Int {
        return code?.size ?: 0
    }
}
