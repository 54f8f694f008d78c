package androidx.databinding

import android.view.View
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.databinding.FragmentCryptoItemBinding
import kz.ab.exchangerateuniversal.databinding.FragmentResourcesItemBinding

/**
 * The mapper DataBindingUtil looks up, written by hand in place of the generated one: it knows the
 * app's two bound layouts.
 */
class DataBinderMapperImpl : DataBinderMapper() {

    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? {
        return when (layoutId) {
            R.layout.fragment_crypto_item -> FragmentCryptoItemBinding(view)
            R.layout.fragment_resources_item -> FragmentResourcesItemBinding(view)
            else -> null
        }
    }

    // Both layouts have a single root.
    override fun getDataBinder(component: DataBindingComponent?, views: Array<View>, layoutId: Int): ViewDataBinding? = null

    // No layout carries a binding tag.
    override fun getLayoutId(tag: String?): Int = 0

    override fun convertBrIdToString(id: Int): String? = null
}
