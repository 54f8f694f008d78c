/*
 * Drives a list that mixes exchange offices with native ads. getItemViewType decides the row kind
 * by checking whether the entry is a NativeAd, and onCreateViewHolder inflates the matching
 * layout. onBindViewHolder then either passes the ad to UnifiedNativeAdViewHolder or fills an
 * office row, pricing each currency with the symbol that symbols maps to currentCountry. A tap
 * builds the detail arguments with detailArguments and navigates through the NavController found
 * from the tapped view.
 */
package kz.ab.exchangerateuniversal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.NativeAd
import kz.ab.exchangerateuniversal.model.ExchangersModel

/**
 * Rows of exchange offices, each with a line per traded currency, mixed with NativeAd entries. A
 * tap on an office opens its detail screen.
 */
class ExchangersAdapter(
    private val list: MutableList<Any>,
    private val symbols: Map<String, String>,
    private val currentCountry: String,
    private val activity: MainActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * getItemViewType returns these two values and onCreateViewHolder tests for them, so both
     * sides must agree.
     */
    private val EXCHANGER_TYPE = 0
    private val AD_TYPE = 1

    inner class ExchangerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val llCurrencies: LinearLayout = view.findViewById(R.id.llCurrencies)
    }

    override fun getItemViewType(position: Int): Int {
        // Any entry that is not a NativeAd counts as an office, so the list may hold only
        // ExchangersModel and NativeAd entries; anything else fails the cast in onBindViewHolder.
        return if (list[position] is NativeAd) AD_TYPE else EXCHANGER_TYPE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == AD_TYPE) {
            UnifiedNativeAdViewHolder(inflater.inflate(R.layout.ad_crypto_unified, parent, false))
        } else {
            ExchangerViewHolder(inflater.inflate(R.layout.fragment_exchangers_item, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Ad rows are told apart by their holder class, and the early return keeps the office code
        // from running on them.
        if (holder is UnifiedNativeAdViewHolder) {
            holder.populateNativeAdView(list[position] as NativeAd)
            return
        }
        val exchanger = list[position] as ExchangersModel
        val h = holder as ExchangerViewHolder
        // With no symbol for the country, a price reads like "450.5 " with a trailing space.
        val symbol = symbols[currentCountry] ?: ""
        h.tvName.text = exchanger.name

        // Currency lines are rebuilt on every bind, because a recycled row holds another office's.
        h.llCurrencies.removeAllViews()
        val inflater = LayoutInflater.from(h.itemView.context)
        // A null currency list leaves the row with no lines, since the old ones were already
        // removed.
        exchanger.currency?.forEach { currency ->
            val row = inflater.inflate(R.layout.fragment_exchangers_currency_item, h.llCurrencies, false)
            row.findViewById<TextView>(R.id.tvCode).text = currency.code
            row.findViewById<TextView>(R.id.tvBuy).text = "${currency.buy} $symbol"
            row.findViewById<TextView>(R.id.tvSell).text = "${currency.sell} $symbol"
            h.llCurrencies.addView(row)
        }

        // The listener is set again on every bind and captures this position's office, so a
        // recycled row opens the right one.
        h.itemView.setOnClickListener {
            val bundle = detailArguments(exchanger)
            // navigate throws when the action is not valid from the current destination, e.g. on a
            // second quick tap; that is only logged.
            try {
                it.findNavController()
                    .navigate(R.id.action_navigation_exchangers_to_detailExchangersFragment, bundle)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Counts ad entries as well as offices.
     */
    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Lives in the companion so the arguments can be built without an adapter instance.
     */
    companion object {
        /**
         * The arguments DetailExchangersFragment reads; code, buy and sell are parallel lists.
         */
        fun detailArguments(exchanger: ExchangersModel): Bundle {
            // An office with no currency list still gets the three keys, each holding an empty
            // list.
            val currencies = exchanger.currency ?: emptyList()
            val bundle = Bundle()
            bundle.putString("BankName", exchanger.name)
            bundle.putString("Tel", exchanger.tel)
            bundle.putString("URL", exchanger.url)
            bundle.putString("Date", exchanger.date)
            // Null fields become "" so the three lists stay the same length and index i names the
            // same currency in each. For example, USD (buy 450, sell 455) and EUR (buy null, sell
            // 490) give Code [USD, EUR], Buy [450, ""] and Sell [455, 490].
            bundle.putStringArrayList("Code", ArrayList(currencies.map { it.code ?: "" }))
            bundle.putStringArrayList("Buy", ArrayList(currencies.map { it.buy ?: "" }))
            bundle.putStringArrayList("Sell", ArrayList(currencies.map { it.sell ?: "" }))
            return bundle
        }
    }
}
