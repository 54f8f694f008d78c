package kz.ab.exchangerateuniversal.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.bumptech.glide.Glide
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.model.CryptoModel

/**
 * The binding of fragment_crypto_item, written by hand in place of the generated one: `rate` fills
 * the code, name, change and coin image on the next frame. The adapter sets the value itself.
 */
class FragmentCryptoItemBinding(root: View) : ViewDataBinding(null as Any?, root, 0) {
    private val txtCode: TextView = root.findViewById(R.id.txtCode)
    private val txtName: TextView = root.findViewById(R.id.txtName)
    private val txtChange: TextView = root.findViewById(R.id.txtChange)
    private val imgCrypto: ImageView = root.findViewById(R.id.imgCrypto)
    private var dirty = true

    var rate: CryptoModel? = null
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
        txtCode.text = rate?.code
        txtName.text = rate?.name
        txtChange.text = rate?.change
        Glide.with(imgCrypto).load(rate?.urlImage).into(imgCrypto)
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
