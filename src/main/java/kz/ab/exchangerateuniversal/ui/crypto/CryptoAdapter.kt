/*
 * Renders a mixed list of coin quotes and native ads in a RecyclerView, choosing one of two row
 * layouts by the runtime class of each element. getItemViewType picks the type, and
 * onCreateViewHolder inflates either a data-bound coin row or an ad layout for it.
 * onBindViewHolder then fills coin rows itself and hands ad rows to populateNativeAdView. The list
 * is kept as the constructor reference, so inserts its owner makes into that same list show up
 * once the adapter is notified.
 */
package kz.ab.exchangerateuniversal.ui.crypto

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.UnifiedNativeAdViewHolder
import kz.ab.exchangerateuniversal.databinding.FragmentCryptoItemBinding
import kz.ab.exchangerateuniversal.model.CryptoModel

class CryptoAdapter(
    private val mCrypto: List<Any>,
    private val context: Context
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Type codes returned by getItemViewType and compared in onCreateViewHolder and
     * onBindViewHolder; they must differ, because any element that is not a CryptoModel is given
     * AD_TYPE.
     */
    private var CRYPTO_TYPE = 0
    private val AD_TYPE = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == CRYPTO_TYPE) {
            val fragmentCryptoItemBinding : FragmentCryptoItemBinding = DataBindingUtil.inflate(
                LayoutInflater.from(parent.context), R.layout.fragment_crypto_item, parent, false)
            CryptoViewHolder(fragmentCryptoItemBinding)
        } else {
            val adLayout = LayoutInflater.from(parent.context).inflate(R.layout.ad_crypto_unified, parent, false)
            UnifiedNativeAdViewHolder(adLayout)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == CRYPTO_TYPE) {
            // The binding receives the whole model, and txtValue is then set by hand to the value
            // followed by a dollar sign, e.g. a value of 42150.3 shows as "42150.3 $".
            val crypto: CryptoModel = mCrypto[position] as CryptoModel
            (holder as CryptoViewHolder).binding.rate = crypto

            holder.itemView.findViewById<TextView?>(R.id.txtValue)!!.text = "${crypto.value} $"

            // The change label becomes INVISIBLE rather than GONE when change is null or empty, so
            // the row keeps its space. Visibility is set on every branch because recycled holders
            // still carry the previous row's state.
            if (crypto.change != null) {
                if (crypto.change?.isNotEmpty()!!) {
                    holder.itemView.findViewById<TextView>(R.id.txtChange).visibility = View.VISIBLE
                    // Only the first character picks the color: "-" gets one color, while "+" and
                    // anything else, such as "1.2%", share the other. E.g. "-0.8%" takes the first
                    // branch.
                    val sign = crypto.change?.substring(0, 1)
                    if (sign == "-") {
                        holder.itemView.findViewById<TextView>(R.id.txtChange).setTextColor(Color.parseColor("#C13838"))
                    } else if(sign == "+") {
                        holder.itemView.findViewById<TextView>(R.id.txtChange).setTextColor(Color.parseColor("#38C17F"))
                    } else {
                        holder.itemView.findViewById<TextView>(R.id.txtChange).setTextColor(Color.parseColor("#38C17F"))
                    }
                } else {
                    holder.itemView.findViewById<TextView>(R.id.txtChange).visibility = View.INVISIBLE
                }
            }else {
                holder.itemView.findViewById<TextView>(R.id.txtChange).visibility = View.INVISIBLE
            }

            // The listener captures this row's model, so a rebound holder gets a new listener for
            // its own coin. Name and code travel under the keys coin_name and coin_code.
            holder.itemView.setOnClickListener {
                val bundle = Bundle()
                bundle.putString("coin_name", crypto.name)
                bundle.putString("coin_code", crypto.code)

                // Navigation errors, such as the action not being available from the current
                // destination, are printed instead of propagated.
                try {
                    holder.itemView
                        .findNavController()
                        .navigate(R.id.action_cryptoFragment_to_chartsFragment, bundle)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        } else {
            // Every element that is not a CryptoModel is cast to NativeAd here, so the list may
            // hold only these two types.
            val nativeAd = mCrypto[position] as NativeAd
            populateNativeAdView(nativeAd, (holder as UnifiedNativeAdViewHolder).adView)

        }
    }

    /**
     * Holds the generated binding so onBindViewHolder can set its rate variable.
     */
    inner class CryptoViewHolder(val binding: FragmentCryptoItemBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Evaluated per element on each call, so an ad inserted into the shared list shifts the types
     * of later positions once the adapter is notified.
     */
    override fun getItemViewType(position: Int): Int {
        return if (mCrypto[position] is CryptoModel) {
            CRYPTO_TYPE
        } else {
            AD_TYPE
        }

    }

        /**
         * Each optional asset is hidden with GONE when null and otherwise shown and filled, so a
         * recycled ad view does not keep a previous ad's text or icon.
         */
        private fun populateNativeAdView(
        nativeAd: NativeAd,
        adView: NativeAdView?
    ) {
        // The headline is guaranteed to be in every NativeAd.
        (adView?.headlineView as TextView).text = nativeAd.headline

        // These assets aren't guaranteed to be in every NativeAd, so it's important to
        // check before trying to display them.
        if (nativeAd.body == null) {
            adView?.bodyView?.setVisibility(View.GONE)
        } else {
            adView?.bodyView?.setVisibility(View.VISIBLE)
            (adView?.bodyView as TextView).text = nativeAd.body
        }
        if (nativeAd.callToAction == null) {
            adView?.callToActionView?.setVisibility(View.GONE)
        } else {
            adView?.callToActionView?.setVisibility(View.VISIBLE)
            (adView?.callToActionView as TextView).text = nativeAd.callToAction
        }
        // The extra view2 is hidden and shown together with the icon.
        if (nativeAd.icon == null) {
            adView?.iconView?.setVisibility(View.GONE)
            adView?.findViewById<View>(R.id.view2)?.setVisibility(View.GONE)
        } else {
            (adView?.iconView as ImageView).setImageDrawable(
                nativeAd.icon.drawable
            )
            adView.iconView?.setVisibility(View.VISIBLE)
            adView.findViewById<View>(R.id.view2).setVisibility(View.VISIBLE)
        }
        if (nativeAd.price == null) {
            adView?.priceView?.setVisibility(View.GONE)
        } else {
            adView?.priceView?.setVisibility(View.VISIBLE)
            (adView?.priceView as TextView).text = nativeAd.price
        }
        if (nativeAd.store == null) {
            adView?.storeView?.setVisibility(View.GONE)
        } else {
            adView?.storeView?.setVisibility(View.VISIBLE)
            (adView?.storeView as TextView).text = nativeAd.store
        }
        if (nativeAd.starRating == null) {
            adView?.starRatingView?.setVisibility(View.GONE)
        } else {
            (adView?.starRatingView as RatingBar).rating = nativeAd.starRating?.toFloat()!!
            adView?.starRatingView?.setVisibility(View.VISIBLE)
        }
        if (nativeAd.advertiser == null) {
            adView?.advertiserView?.setVisibility(View.GONE)
        } else {
            (adView?.advertiserView as TextView).text = nativeAd.advertiser
            adView?.advertiserView?.setVisibility(View.VISIBLE)
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView?.setNativeAd(nativeAd)
    }

        /**
         * Counts ad rows as well as coin rows, since both live in the same list.
         */
        override fun getItemCount(): Int {
        return mCrypto.size
    }

}
