package kz.ab.exchangerateuniversal.databinding

import android.view.View
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.model.ResourcesModel

/**
 * The binding of fragment_resources_item, written by hand in place of the generated one: `rate`
 * fills the name and change on the next frame. The adapter sets the value and the arrow itself.
 */
class FragmentResourcesItemBinding(root: View) : ViewDataBinding(null as Any?, root, 0) {
    private val txtName: TextView = root.findViewById(R.id.txtName)
    private val txtChange: TextView = root.findViewById(R.id.txtChange)
    private var dirty = true

    var rate: ResourcesModel? = null
        set(value) {
            field = value
            invalidateAll()
        }

    init {
        setRootTag(root)
        invalidateAll()
    }

    override fun executeBindings() {
        dirty = false
        txtName.text = rate?.name
        txtChange.text = rate?.change
    }

    override fun invalidateAll() {
        dirty = true
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean = dirty

    // No variable has a BR id, and nothing is observed.
    override fun setVariable(variableId: Int, value: Any?): Boolean = false

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean = false
}
