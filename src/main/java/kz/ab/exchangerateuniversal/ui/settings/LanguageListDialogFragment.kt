package kz.ab.exchangerateuniversal.ui.settings

import android.os.Bundle
import kz.ab.exchangerateuniversal.utils.Constant

/**
 * Bottom sheet of the supported languages, each shown by its own name, sorted by that name.
 * Reports the tapped language code to a Listener.
 */
class LanguageListDialogFragment : ItemListDialogFragment() {

    interface Listener {
        fun onLanguageClicked(locale: String)
    }

    override fun report(position: Int) {
        ((parentFragment ?: context) as Listener).onLanguageClicked(languages()[position].key)
    }

    companion object {
        private fun languages() = Constant.languages.entries.sortedBy { it.value }

        fun newInstance(): LanguageListDialogFragment {
            val fragment = LanguageListDialogFragment()
            val args = Bundle()
            args.putStringArrayList("list", ArrayList(languages().map { it.value }))
            fragment.arguments = args
            return fragment
        }
    }
}
