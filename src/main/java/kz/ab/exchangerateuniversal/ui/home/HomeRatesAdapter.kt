/*
 * Renders a mixed list by runtime type. getItemViewType maps String, NativeAd and everything else
 * to three view types, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * dispatches on the holder class. Data rows go through bindItem, which turns each model type into
 * the five fields that showItem writes into the shared row layout, and then sets or clears the
 * row's click action. The list is read in place, so whoever changes it must notify the adapter.
 */
package kz.ab.exchangerateuniversal.ui.home

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.nativead.NativeAd
import kz.ab.exchangerateuniversal.ExchangersAdapter
import kz.ab.exchangerateuniversal.MainActivity
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.UnifiedNativeAdViewHolder
import kz.ab.exchangerateuniversal.model.CryptoModel
import kz.ab.exchangerateuniversal.model.ExchangerateIBModel
import kz.ab.exchangerateuniversal.model.ExchangerateModel
import kz.ab.exchangerateuniversal.model.ExchangersModel
import kz.ab.exchangerateuniversal.model.ResourcesModel
import kz.ab.exchangerateuniversal.utils.Constant

/**
 * The home list: String section titles, a row per saved rate, interbank rate, exchanger, coin or
 * commodity, and NativeAd entries. Rates are in the country's currency, coins and commodities in
 * USD.
 */
class HomeRatesAdapter(
    private val list: MutableList<Any>,
    private val symbols: Map<String, String>,
    private val currentCountry: String,
    private val activity: MainActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * getItemViewType returns these ids and onCreateViewHolder reads them back, so the two must
     * stay in agreement.
     */
    private val TITLE_TYPE = 0
    private val ITEM_TYPE = 1
    private val AD_TYPE = 2

    inner class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
    }

    /**
     * One layout serves every model type; showItem decides what each of these views shows.
     */
    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgFlag: ImageView = view.findViewById(R.id.imgFlag)
        val tvCode: TextView = view.findViewById(R.id.tvCode)
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvValue: TextView = view.findViewById(R.id.tvValue)
        val tvChange: TextView = view.findViewById(R.id.tvChange)
    }

    override fun getItemViewType(position: Int): Int {
        // Any item that is neither a String nor a NativeAd becomes an item row, including a type
        // that bindItem has no branch for.
        return when (list[position]) {
            is String -> TITLE_TYPE
            is NativeAd -> AD_TYPE
            else -> ITEM_TYPE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TITLE_TYPE -> TitleViewHolder(inflater.inflate(R.layout.fragment_home_title_item, parent, false))
            // Ad rows get their own view type, so RecyclerView recycles them only among other ad
            // rows.
            AD_TYPE -> UnifiedNativeAdViewHolder(inflater.inflate(R.layout.ad_crypto_unified, parent, false))
            else -> ItemViewHolder(inflater.inflate(R.layout.fragment_home_item, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is TitleViewHolder -> holder.tvTitle.text = list[position] as String
            is UnifiedNativeAdViewHolder -> holder.populateNativeAdView(list[position] as NativeAd)
            is ItemViewHolder -> bindItem(holder, list[position])
        }
    }

    private fun bindItem(h: ItemViewHolder, item: Any) {
        // A country with no entry in symbols gets an empty suffix after the value.
        val symbol = symbols[currentCountry] ?: ""
        // Every branch sets all five views, because a recycled row keeps an earlier item's state.
        when (item) {
            is ExchangerateModel -> {
                // For example, amount "100" and code "JPY" give "100 JPY"; a null, empty or "1"
                // amount gives just "JPY".
                val amount = item.amount
                showItem(h, Constant.IMG_URL + item.code + ".png",
                    if (amount.isNullOrEmpty() || amount == "1") item.code else "$amount ${item.code}",
                    activity.names?.get(item.code), "${item.value} $symbol", null)
            }
            is ExchangerateIBModel -> showItem(h, Constant.IMG_URL + item.code + ".png", item.code,
                activity.names?.get(item.code), "${item.value} $symbol", null)
            is ExchangersModel -> {
                // An office shows each traded currency as "USD: buy / sell".
                val rates = item.currency?.joinToString("\n") {
                    "${it.code}: ${it.buy} / ${it.sell} $symbol"
                }
                // There is no flag and no name. The value holds one line per traded currency, or
                // is null when currency is null, which showItem then shows as empty.
                showItem(h, null, item.name, null, rates, null)
            }
            is CryptoModel -> showItem(h, item.urlImage, item.code, item.name, "${item.value} $", item.change)
            is ResourcesModel -> showItem(h, null, item.code, item.name, "${item.value} $", item.change)
        }

        // An office opens its detail screen and a coin its charts; other rows do nothing.
        h.itemView.setOnClickListener(when (item) {
            is ExchangersModel -> View.OnClickListener {
                // The detail screen's arguments come from ExchangersAdapter.detailArguments rather
                // than being built here.
                navigate(it, R.id.action_navigation_home_to_detailExchangersFragment,
                    ExchangersAdapter.detailArguments(item))
            }
            is CryptoModel -> View.OnClickListener {
                // The charts screen receives the coin's name and code under these two keys.
                val bundle = Bundle()
                bundle.putString("coin_name", item.name)
                bundle.putString("coin_code", item.code)
                navigate(it, R.id.action_navigation_home_to_chartsFragment, bundle)
            }
            else -> null
        })
    }

    // navigate throws when the action is not valid from the current destination, e.g. on a second
    // quick tap; that is only logged.
    private fun navigate(view: View, action: Int, bundle: Bundle) {
        // This helper is shared by both click actions, so each gets the same handling of a failed
        // navigation.
        try {
            view.findNavController().navigate(action, bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showItem(h: ItemViewHolder, image: String?, code: String?, name: String?, value: String?, change: String?) {
        if (image == null) {
            h.imgFlag.visibility = View.GONE
        } else {
            h.imgFlag.visibility = View.VISIBLE
            // Glide's request is tied to the activity's lifecycle.
            Glide.with(activity).load(image).into(h.imgFlag)
        }
        h.tvCode.text = code
        h.tvName.text = name ?: ""
        h.tvValue.text = value ?: ""
        // Null and empty are treated alike, so a model with no change value hides the field.
        if (change.isNullOrEmpty()) {
            // INVISIBLE keeps the row's layout from shifting.
            h.tvChange.visibility = View.INVISIBLE
        } else {
            h.tvChange.visibility = View.VISIBLE
            h.tvChange.text = change
            // A leading "-" is a fall (red); anything else is shown green, as in the crypto list.
            h.tvChange.setTextColor(Color.parseColor(if (change.startsWith("-")) "#C13838" else "#38C17F"))
        }
    }

    /**
     * Titles and ads are counted too, since each one takes a row.
     */
    override fun getItemCount(): Int {
        return list.size
    }
}
