/*
 * Shows a bottom sheet whose rows are the strings passed under the "list" argument, and sends a
 * tapped row's position through report, which subclasses override to call their own listener
 * interface. newInstance packs the strings into the arguments and onViewCreated reads them back to
 * build the adapter, so the rows come back when the system recreates the fragment from its
 * arguments. A tap reports first and then dismisses the sheet. Every row but the last shows a
 * divider.
 */
package kz.ab.exchangerateuniversal.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kz.ab.exchangerateuniversal.R

/**
 * Bottom sheet that lists strings and reports the tapped position to the parent fragment, or
 * else the activity.
 */
open class ItemListDialogFragment : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings_lists_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(R.id.list)
            .layoutManager = LinearLayoutManager(context)
        // Without a "list" argument the adapter stays null and the sheet shows no rows.
        requireView().findViewById<RecyclerView>(R.id.list)
            .adapter =
            arguments?.getStringArrayList("list")?.let { ItemAdapter(it) }
    }

    interface Listener {
        fun onItemClicked(position: Int)
    }

    /**
     * The cast throws ClassCastException if the host does not implement Listener. The fragment's
     * context is used only when there is no parent fragment.
     */
    protected open fun report(position: Int) {
        ((parentFragment ?: context) as Listener).onItemClicked(position)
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
            // adapterPosition is read when the tap happens, so it gives the row's current place in
            // the adapter rather than the place it had when it was bound.
            text.setOnClickListener {
                // The sheet closes after reporting.
                report(adapterPosition)
                dismiss()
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
            // Hides the divider under the last row only.
            holder.viewLine.visibility = if (position == itemCount - 1) View.GONE else View.VISIBLE
        }

        override fun getItemCount(): Int {
            return mValues.size
        }
    }

    companion object {
        /**
         * The strings go into the arguments Bundle rather than a field, because a field would be
         * lost when the fragment is recreated.
         */
        fun newInstance(list: ArrayList<String>): ItemListDialogFragment {
            val fragment = ItemListDialogFragment()
            val args = Bundle()
            args.putStringArrayList("list", list)
            fragment.arguments = args
            return fragment
        }
    }
}
