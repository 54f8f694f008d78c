package kz.ab.exchangerateuniversal.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kz.ab.exchangerateuniversal.MainActivity
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.model.FavoritesModel
import kz.ab.exchangerateuniversal.ui.converter.ConverterFavoriteFragment
import kz.ab.exchangerateuniversal.utils.Constant

/**
 * The favourites editor. Row 0 (the Int 0 placeholder) is a header whose switch flips between every
 * currency and the saved ones; String rows are section titles; a tap on a FavoritesModel row saves
 * or removes it in the store of the screen that shows it: converter favourites for
 * ConverterFavoriteFragment, home favourites (interbank with "IB_") otherwise.
 */
class HomeFavoritesAdapter(
    private val list: List<Any?>,
    private val headerClick: HeaderClick,
    private val isAll: Boolean,
    private val names: Map<String, String>,
    private val currentCountry: String,
    private val activity: MainActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val HEADER_TYPE = 0
    private val TITLE_TYPE = 1
    private val ITEM_TYPE = 2

    interface HeaderClick {
        fun onHeaderClick(isAll: Boolean)
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val swAll: CompoundButton = view.findViewById(R.id.swAll)
    }

    inner class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCode: TextView = view.findViewById(R.id.tvCode)
        val tvName: TextView = view.findViewById(R.id.tvName)
        val imgFav: ImageView = view.findViewById(R.id.imgFav)
    }

    override fun getItemViewType(position: Int): Int {
        return when (list[position]) {
            is FavoritesModel -> ITEM_TYPE
            is String -> TITLE_TYPE
            else -> HEADER_TYPE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            HEADER_TYPE -> HeaderViewHolder(inflater.inflate(R.layout.fragment_home_favorites_header_item, parent, false))
            TITLE_TYPE -> TitleViewHolder(inflater.inflate(R.layout.fragment_home_title_item, parent, false))
            else -> ItemViewHolder(inflater.inflate(R.layout.fragment_home_favorites_item, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                // The switch is on while every entry is shown. The listener is cleared first, so setting the state does not report a switch.
                holder.swAll.setOnCheckedChangeListener(null)
                holder.swAll.isChecked = isAll
                holder.swAll.setOnCheckedChangeListener { _, _ -> headerClick.onHeaderClick(!isAll) }
            }
            is TitleViewHolder -> holder.tvTitle.text = list[position] as String
            is ItemViewHolder -> {
                val model = list[position] as FavoritesModel
                holder.tvCode.text = model.code
                holder.tvName.text = model.name ?: names[model.code] ?: ""
                showFav(holder, model.isFav)
                holder.itemView.setOnClickListener {
                    model.isFav = !model.isFav
                    saveFav(model)
                    showFav(holder, model.isFav)
                }
            }
        }
    }

    private fun showFav(holder: ItemViewHolder, isFav: Boolean) {
        holder.imgFav.visibility = if (isFav) View.VISIBLE else View.INVISIBLE
    }

    private fun saveFav(model: FavoritesModel) {
        if (headerClick is ConverterFavoriteFragment) {
            if (model.isFav) Constant.saveFavoriteConverterCurrency(activity, currentCountry, model.code)
            else Constant.removeFavoriteConverterCurrency(activity, currentCountry, model.code)
        } else {
            // Interbank rates are kept apart from the national bank's under the "IB_" prefix.
            val key = if (model.isIB) "IB_" + model.code else model.code
            if (model.isFav) Constant.saveFavoriteCurrency(activity, currentCountry, key)
            else Constant.removeFavoriteCurrency(activity, currentCountry, key)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
