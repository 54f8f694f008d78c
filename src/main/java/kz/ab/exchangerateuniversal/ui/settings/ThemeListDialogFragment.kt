package kz.ab.exchangerateuniversal.ui.settings

import android.os.Bundle

/**
 * Bottom sheet that lists the themes and reports the chosen position to a Listener: 0 follows
 * the system, 1 is light, 2 is dark.
 */
class ThemeListDialogFragment : ItemListDialogFragment() {

    interface Listener {
        fun onThemeClicked(position: Int)
    }

    override fun report(position: Int) {
        ((parentFragment ?: context) as Listener).onThemeClicked(position)
    }

    companion object {
        fun newInstance(list: ArrayList<String>): ThemeListDialogFragment {
            val fragment = ThemeListDialogFragment()
            val args = Bundle()
            args.putStringArrayList("list", list)
            fragment.arguments = args
            return fragment
        }
    }
}
