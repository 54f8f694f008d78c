/*
 * Shows the countries from Constant.getCountries as a bottom sheet and hands the chosen code back
 * to whoever opened it. newInstance stores the current code in the arguments, and onViewCreated
 * reads it back so the adapter can mark that row. onAttach and onDetach hold the listener only
 * while the sheet is attached. A tap on a row calls the listener and then dismisses the sheet.
 */
package kz.ab.exchangerateuniversal.ui.home

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.model.CountryModel
import kz.ab.exchangerateuniversal.utils.Constant

/**
 * Bottom sheet of the supported countries, the current one checked. Reports the tapped country's
 * code to a Listener.
 */
class CountryListDialogFragment : BottomSheetDialogFragment() {
    private var mListener: Listener? = null
    /**
     * Filled from the arguments in onViewCreated, before the adapter binds any row.
     */
    private var currentCountry = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_country_list_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The key must match the one newInstance writes; a missing argument falls back to the
        // empty default.
        currentCountry = arguments?.getString("current_country") ?: ""
        requireView().findViewById<RecyclerView>(R.id.list)
            .layoutManager = LinearLayoutManager(context)
        // The adapter is built once from the full country list; nothing refreshes it while the
        // sheet is open.
        requireView().findViewById<RecyclerView>(R.id.list)
            .adapter = ItemAdapter(Constant.getCountries(requireContext()))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment, if there is one, takes priority over the host, and must implement
        // Listener.
        mListener = if (parentFragment != null) {
            // The cast throws ClassCastException at attach time if the parent or host does not
            // implement Listener.
            parentFragment as Listener
        } else {
            context as Listener
        }
    }

    override fun onDetach() {
        // Cleared so that a tap arriving after detach fails the null check in the row's click
        // listener.
        mListener = null
        super.onDetach()
    }

    interface Listener {
        fun onCountryItemClicked(code: String)
    }

    private inner class ViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ) : RecyclerView.ViewHolder(
        inflater.inflate(R.layout.fragment_country_list_dialog_item, parent, false)
    ) {
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val imgCheck: ImageView = itemView.findViewById(R.id.imgCheck)
    }

    private inner class ItemAdapter(private val mValues: List<CountryModel>) :
        RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context), parent)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val country = mValues[position]
            holder.tvName.text = country.name
            // Set on every bind, because a recycled holder may have been the checked row before.
            // INVISIBLE keeps the row's size the same whether or not it is checked.
            holder.imgCheck.visibility =
                if (country.code == currentCountry) View.VISIBLE else View.INVISIBLE
            holder.itemView.setOnClickListener {
                // The sheet closes after reporting; taps with no listener are ignored.
                if (mListener != null) {
                    mListener!!.onCountryItemClicked(country.code)
                    dismiss()
                }
            }
        }

        override fun getItemCount(): Int {
            return mValues.size
        }
    }

    companion object {
        /**
         * Passing the code through the arguments Bundle, rather than a field, lets the system
         * restore it when it re-creates the fragment.
         */
        fun newInstance(currentCountry: String): CountryListDialogFragment {
            val fragment = CountryListDialogFragment()
            val args = Bundle()
            args.putString("current_country", currentCountry)
            fragment.arguments = args
            return fragment
        }
    }
}
