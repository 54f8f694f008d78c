/*
 * Binds converter rows (currency code, name, round image and an editable amount) to a
 * RecyclerView, and links each row's amount to one shared main amount field. On bind, a row whose
 * stored sum is "0" is filled from the main amount. Later edits in a row recompute the main field
 * and report the row's text and code through the callback. The onBind flag is raised around the
 * programmatic fill so the watcher skips it. Dismissing a row drops it from the list, the
 * in-memory favorites and the stored favorites, while moving swaps two entries in place.
 */
package kz.ab.exchangerateuniversal.ui.converter

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import github.nisrulz.recyclerviewhelper.RVHAdapter

import java.text.DecimalFormat
import java.util.Collections

import kz.ab.exchangerateuniversal.model.ConverterModel
import kz.ab.exchangerateuniversal.utils.Constant

/**
 * converterItems and favCurrency are changed in place by remove and swap, so the lists the caller
 * passed in change along with the rows.
 */
class ConverterAdapter(
    private val converterItems:MutableList<ConverterModel>,
    val favCurrency: MutableList<String>,
    private val etMainSum: EditText,
    private val context: Context,
    private val callback: Callback,
    private val currentCountry: String
) : RecyclerView.Adapter<ConverterViewHolder>(), RVHAdapter {


    override fun onItemDismiss(position: Int, direction: Int) {
        remove(position)
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        swap(fromPosition, toPosition)
        return false
    }

    private fun remove(position: Int) {
        // The code is read before removeAt, because after removal the same index points at the
        // next row.
        favCurrency.remove(converterItems[position].code)
        Constant.removeFavoriteConverterCurrency(
            context,
            currentCountry,
            converterItems[position].code
        )
        converterItems.removeAt(position)
        notifyItemRemoved(position)
        // Rows from the removed index onward are rebound.
        notifyItemRangeChanged(position, itemCount)
    }

    private fun swap(firstPosition: Int, secondPosition: Int) {
        Collections.swap(converterItems, firstPosition, secondPosition)
        notifyItemMoved(firstPosition, secondPosition)
    }

    // True while the row is being filled, so the text watcher ignores programmatic changes
    var onBind: Boolean? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConverterViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return ConverterViewHolder(layoutInflater,parent)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ConverterViewHolder, position: Int) {
        onBind = true
        holder.txtCode.text = converterItems[position].code
        holder.txtName.text = converterItems[position].fullname
        Glide.with(context).load(converterItems[position].imageres).circleCrop()
            .into(holder.imgCurrency)
        // The row amount is the main amount times the row's value, formatted with two decimals.
        // Example: main "10" and value "3" give "30.00". A stored sum other than "0", or a main
        // field of exactly "0", shows the stored sum as is.
        if (converterItems[position].sum == "0" && etMainSum.getText().toString() != "0"){
            val df = DecimalFormat("##0.00")
            val sum1 = etMainSum.getText().toString().replace(',','.').toDouble()
            val sum2 = converterItems[position].value!!.replace(',','.').toDouble()
            val decimal = df.format(sum1 * sum2).replace(',','.')
            holder.etSum!!.setText(decimal)
        } else {
            holder.etSum!!.setText(converterItems[position].sum)
        }
        onBind = false
        // A recycled row drops the watcher of its earlier binding, and the watcher reads the row's
        // current position, which a drag changes without a rebind.
        holder.textWatcher?.let { holder.etSum!!.removeTextChangedListener(it) }
        holder.textWatcher = object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!onBind!!) {
                    // The raw typed text goes to the callback before the normalizing below, with
                    // the code taken from the row's current adapter position.
                    callback.onSetPosition(
                        holder.etSum!!.getText().toString(),
                        converterItems[holder.bindingAdapterPosition].code
                    )
                    var df = DecimalFormat("##0.00")
                    // Drop a leading zero unless it starts a decimal fraction
                    if (holder.etSum!!.getText().toString().length > 1 && holder.etSum!!.getText().toString().substring(0, 1) == "0" && holder.etSum!!.getText().toString().substring(1, 2) != "."){
                        // This setText fires the watcher again, so the shortened text (for example
                        // "05" becoming "5") is also reported and converted in that nested call,
                        // and the cursor then moves to the end.
                        holder.etSum!!.setText(holder.etSum!!.getText().toString().substring(1))
                        holder.etSum!!.setSelection(holder.etSum!!.getText().length)
                    }
                    if (holder.etSum!!.getText().toString() != ""){
                        if (holder.etSum!!.getText().toString() !="0"){
                            // The row amount times the row's value becomes the main amount.
                            // Example: "50" with value "2" sets etMainSum to "100.00".
                            // A lone "." counts as 0.
                            val sum1 = holder.etSum!!.getText().toString().replace(',','.').toDoubleOrNull() ?: 0.0
                            val sum2 = converterItems[holder.bindingAdapterPosition].value!!.replace(',','.').toDouble()
                            val decimal = df.format(sum1 * sum2).replace(',','.')
                            etMainSum!!.setText(decimal)
                        } else {
                            etMainSum!!.setText("0")
                        }
                    } else {
                        // Writing "0" back into a cleared row re-enters the watcher, which then
                        // also sets the main field to "0".
                        holder.etSum!!.setText("0")
                        holder.etSum!!.setSelection(holder.etSum!!.text.length)
                        etMainSum!!.setText("0")
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {}
        }
        holder.etSum!!.addTextChangedListener(holder.textWatcher)

    }

    interface Callback {
        fun onRemoveItem(position: Int)
        /**
         * Gets a row's raw text and currency code whenever the user edits that row's amount.
         */
        fun onSetPosition(sum: String, code: String?)
    }

    override fun getItemCount(): Int {
        return converterItems.size
    }
}
