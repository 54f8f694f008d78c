/*
 * Shows a bottom sheet listing the strings passed to newInstance. A tap reports the row position
 * to a Listener and then closes the sheet. The Listener is the parent fragment if there is one,
 * otherwise the host context; it is set in onAttach and cleared in onDetach. The "type" argument
 * decides whether onSortTypeClicked or onItemClicked receives the position.
 */
package kz.ab.exchangerateuniversal.ui.exchangers

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kz.ab.exchangerateuniversal.R

class ExchangersSortDialogFragment : BottomSheetDialogFragment() {
    private var mListener: Listener? = null
    /**
     * Read from the arguments in onViewCreated; only the exact value "ex_type" routes taps to
     * onSortTypeClicked.
     */
    private var type = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_exchangers_sort_dialog, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(R.id.list)
            .layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.list)
            .adapter =
            arguments?.getStringArrayList("list")?.let { ItemAdapter(it) }
        type = arguments?.getString("type") ?: ""
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment takes priority even if the host also implements Listener; either cast
        // throws ClassCastException when the chosen object does not implement it.
        mListener = if (parentFragment != null) {
            parentFragment as Listener
        } else {
            context as Listener
        }
    }

    override fun onDetach() {
        // Cleared so that taps after detach are ignored by the null check in the click handler.
        mListener = null
        super.onDetach()
    }

    interface Listener {
        fun onItemClicked(position: Int)

        fun onSortTypeClicked(position: Int)
    }

    private inner class ViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ) : RecyclerView.ViewHolder(
        inflater.inflate(
            R.layout.fragment_settings_lists_dialog_item, parent, false
        )
    ) {
        val text: TextView = itemView.findViewById(R.id.text)
        val viewLine: View = itemView.findViewById(R.id.viewLine)

        init {
            // Only the text view is clickable, not the whole row.
            text.setOnClickListener {
                if (mListener != null) {
                    if (type == "ex_type") {
                        // adapterPosition can be -1 (NO_POSITION) if the row is tapped while the
                        // list is being laid out.
                        mListener!!.onSortTypeClicked(adapterPosition)
                    } else {
                        mListener!!.onItemClicked(adapterPosition)
                    }
                    // The sheet closes only when a listener exists; otherwise taps do nothing.
                    dismiss()
                }
            }
        }
    }

    private inner class ItemAdapter(private val mValues: ArrayList<String>) :
        RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context), parent)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.text.text = mValues[position]
            // Hides the divider under the last row. Example: with 3 items, rows 0 and 1 show the
            // line and row 2 hides it.
            if (position == itemCount - 1) {
                holder.viewLine.visibility = View.GONE
            } else {
                // Recycled holders may have had the line hidden, so it is set back explicitly.
                holder.viewLine.visibility = View.VISIBLE
            }
        }

        override fun getItemCount(): Int {
            return mValues.size
        }
    }

    companion object {
        /**
         * Pass "ex_type" as type to get onSortTypeClicked; any other value routes taps to
         * onItemClicked.
         */
        fun newInstance(list: ArrayList<String>, type: String): ExchangersSortDialogFragment {
            val fragment = ExchangersSortDialogFragment()
            val args = Bundle()
            args.putStringArrayList("list", list)
            args.putString("type", type)
            fragment.arguments = args
            return fragment
        }
    }
}
