/*
 * Shows a list of ResourcesModel items as RecyclerView rows built with data binding.
 * onCreateViewHolder inflates one item layout per holder. onBindViewHolder hands the model to the
 * binding and then sets the value text and the change indicators directly on the row's views. The
 * first character of the change string decides the text color and icon. The adapter reads the list
 * it was given at every bind and never changes it.
 */
package kz.ab.exchangerateuniversal.ui.resources

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.fragment_resources_item.view.*
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.databinding.FragmentResourcesItemBinding
import kz.ab.exchangerateuniversal.model.ResourcesModel

class ResourcesAdapter(private val mResources: List<ResourcesModel>, private val context: Context) :
    RecyclerView.Adapter<ResourcesAdapter.ResourcesViewHolder>() {

    /**
     * The holder keeps the binding so each bind can set the rate variable without looking up views
     * again.
     */
    inner class ResourcesViewHolder(val binding: FragmentResourcesItemBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResourcesViewHolder {
        /**
         * Passing the parent with attach set to false gives the row the parent's layout params,
         * while RecyclerView adds the row itself.
         */
        val fragmentResourcesItemBinding: FragmentResourcesItemBinding =
            DataBindingUtil.inflate(
                LayoutInflater.from(parent.context),
                R.layout.fragment_resources_item, parent, false
            )
        return ResourcesViewHolder(fragmentResourcesItemBinding)
    }

    override fun onBindViewHolder(holder: ResourcesViewHolder, position: Int) {
        val resource = mResources[position]

        holder.binding.rate = resource
        // The value is shown followed by a space and a dollar sign, so a value of 450.5 shows as
        // "450.5 $".
        holder.itemView.txtValue.text = "${resource.value} $"
        // A null or empty change hides both indicators. The !! here only runs after the null check
        // has passed.
        if (resource.change != null && resource.change!!.isNotEmpty()) {
            // Visibility is set in both branches, and the tint is cleared, because recycled rows
            // keep the state of an earlier item.
            holder.itemView.txtChange.visibility = View.VISIBLE
            holder.itemView.imgIndex.visibility = View.VISIBLE
            holder.itemView.imgIndex.clearColorFilter()
            // The leading sign of the change tells the direction
            when (resource.change?.substring(0, 1)) {
                "-" -> {
                    holder.itemView.txtChange.setTextColor(Color.parseColor("#C13838"))
                    holder.itemView.imgIndex.setImageResource(R.drawable.ic_down)
                }
                "+" -> {
                    holder.itemView.txtChange.setTextColor(Color.parseColor("#38C17F"))
                    holder.itemView.imgIndex.setImageResource(R.drawable.ic_up)
                }
                else -> {
                    // Any other first character, such as "0" in "0.00", uses the same color as "+"
                    // and a tinted checkmark. This tint is why it is cleared above before every
                    // bind.
                    holder.itemView.txtChange.setTextColor(Color.parseColor("#38C17F"))
                    holder.itemView.imgIndex.setImageResource(R.drawable.ic_checkmark)
                    holder.itemView.imgIndex.setColorFilter(Color.parseColor("#38C17F"))
                }
            }
        } else {
            // INVISIBLE rather than GONE keeps the space, so rows with and without a change line
            // up.
            holder.itemView.txtChange.visibility = View.INVISIBLE
            holder.itemView.imgIndex.visibility = View.INVISIBLE
        }
    }

    override fun getItemCount(): Int {
        return mResources.size
    }

}
