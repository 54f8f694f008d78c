package kz.ab.exchangerateuniversal.ui.settings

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
import kz.ab.exchangerateuniversal.utils.Constant

/**
 * Bottom sheet of the supported languages, each shown by its own name, sorted by that name.
 * Reports the tapped language code to a Listener.
 */
class LanguageListDialogFragment : BottomSheetDialogFragment() {
    private var mListener: Listener? = null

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
        requireView().findViewById<RecyclerView>(R.id.list)
            .adapter = ItemAdapter(Constant.languages.entries.sortedBy { it.value }.map { it.key to it.value })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mListener = if (parentFragment != null) {
            parentFragment as Listener
        } else {
            context as Listener
        }
    }

    override fun onDetach() {
        mListener = null
        super.onDetach()
    }

    interface Listener {
        fun onLanguageClicked(locale: String)
    }

    private inner class ViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ) : RecyclerView.ViewHolder(
        inflater.inflate(R.layout.fragment_settings_lists_dialog_item, parent, false)
    ) {
        val text: TextView = itemView.findViewById(R.id.text)
        val viewLine: View = itemView.findViewById(R.id.viewLine)
    }

    // Pairs of language code and native name.
    private inner class ItemAdapter(private val mValues: List<Pair<String, String>>) :
        RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context), parent)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.text.text = mValues[position].second
            // Hides the divider under the last row only.
            holder.viewLine.visibility = if (position == itemCount - 1) View.GONE else View.VISIBLE
            holder.text.setOnClickListener {
                if (mListener != null) {
                    mListener!!.onLanguageClicked(mValues[position].first)
                    dismiss()
                }
            }
        }

        override fun getItemCount(): Int {
            return mValues.size
        }
    }

    companion object {
        fun newInstance(): LanguageListDialogFragment {
            return LanguageListDialogFragment()
        }
    }
}
