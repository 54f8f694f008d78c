/*
 * Shows a menu screen as a vertical list of labels with icons, whose entries depend on the stored
 * country code, an archive URL lookup, the app package and the host activity's rewarded flag.
 * initViews copies the country from TinyDB into the activity and then builds two parallel lists,
 * one of labels and one of drawable names, which the adapter pairs by position. A tap on a row is
 * matched by its label text against string resources and either runs a navigation action or opens
 * a dialog whose positive button asks the activity to show a rewarded ad. The fragment assumes its
 * host is MainActivity.
 */
package kz.ab.exchangerateuniversal.ui.other

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kz.ab.exchangerateuniversal.MainActivity
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.utils.Constant
import kz.ab.exchangerateuniversal.utils.TinyDB

class OtherFragment : Fragment() {

    //activity
    private lateinit var mActivity: MainActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the host is not MainActivity; onCreate runs before
        // onViewCreated, so mActivity is set by the time initViews uses it.
        mActivity = context as MainActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_other, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Called here rather than in onCreateView because initViews uses requireView, which only
        // succeeds once the view exists.
        initViews()
    }

    fun initViews() {
        val db = TinyDB(mActivity)

        // Overwrites the activity's currentCountry, and every country check below reads this fresh
        // value.
        mActivity.currentCountry = db.getString(Constant.CURRENT_COUNTRY)

        // Each conditional add to this list is repeated at the same point in menuImgList, so that
        // index i of both lists describes the same row.
        val menuList = mutableListOf<String>()
        menuList.add(getString(R.string.s_all_currencies))
        menuList.add(getString(R.string.s_trading_chart))
        menuList.add(getString(R.string.s_cryptocurrency))
        if (mActivity.currentCountry.equals("KZT")){
            menuList.add("KASE")
        }

        // The archive row appears only when Constant.getArchiveUrl returns a value for the current
        // country.
        if (Constant.getArchiveUrl(mActivity.currentCountry) != null)
            menuList.add(getString(R.string.s_valute_archive))

        // The ads row needs both this package name and rewardedOn being true.
        if (mActivity.packageName == "ab.exchangerateuz")
        {
            if (mActivity.rewardedOn)
                menuList.add(getString(R.string.turn_off_ads))
        }

        menuList.add(getString(R.string.s_settings))

        // For example, with country KZT, an archive URL and no ads row, both lists end up with six
        // entries: three fixed ones, KASE, archive and settings.
        val menuImgList = mutableListOf<String>()
        menuImgList.add("ic_all_currencies")
        menuImgList.add("ic_trading_chart")
        menuImgList.add("ic_crypto")

        if (mActivity.currentCountry.equals("KZT")){
            menuImgList.add("ic_kase")
        }

        if (Constant.getArchiveUrl(mActivity.currentCountry) != null)
            menuImgList.add("ic_archive")

        if (mActivity.packageName == "ab.exchangerateuz")
        {
            if (mActivity.rewardedOn)
                menuImgList.add("ic_no_ads")
        }

        menuImgList.add("ic_settings")
        requireView().findViewById<RecyclerView>(R.id.rvMenu).layoutManager =
            LinearLayoutManager(mActivity)
        requireView().findViewById<RecyclerView>(R.id.rvMenu).adapter =
            MenuAdapter(
                menuList,
                menuImgList,
                mActivity
            )
    }

    /**
     * The cancel button has an empty handler and only closes the dialog; setCancelable also lets
     * back or an outside touch dismiss it.
     */
    fun createTwoButtonAlertDialog(title: String, content: String) {
        val dialog: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(
            requireContext(), R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog
        )
        dialog.setCancelable(true)
        dialog.setTitle(title)
        dialog.setMessage(content)
        // Only this button acts, by handing control to the activity's showRewarded.
        dialog.setPositiveButton(getString(R.string.view_add)) { _: DialogInterface?, _: Int ->
            mActivity.showRewarded()
        }
        dialog.setNegativeButton(getString(R.string.cancel)) { _: DialogInterface?, _: Int ->
        }

        dialog.show()
    }

    /**
     * Inflates one row without attaching it to the parent, which the RecyclerView does itself; the
     * adapter then fills the text and image.
     */
    private inner class MenuViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.fragment_other_menu_item, parent, false)) {

        //UI
        val txtName: TextView = itemView.findViewById(R.id.txtField)
        val imgMenu: ImageView = itemView.findViewById(R.id.imgMenu)
    }

    /**
     * Inner class so that onBindViewHolder can call the fragment's getString and
     * createTwoButtonAlertDialog.
     */
    private inner class MenuAdapter(
        private val mItems: List<String>,
        private val mImages: List<String>,
        private val context: Context
    ) : RecyclerView.Adapter<MenuViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MenuViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            return MenuViewHolder(layoutInflater, parent)
        }

        override fun getItemCount(): Int {
            // The row count comes from the labels alone, so mImages must be at least as long or
            // onBindViewHolder fails on a missing index.
            return mItems.size
        }

        override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
            holder.txtName.text = mItems[position]
            val imageName = "drawable/" + mImages[position]
            // The name is given as "drawable/name" with a null type, so the lookup resolves both
            // type and name within the app's package; a missing drawable yields 0.
            val resourceId = context.resources.getIdentifier(imageName, null, context.packageName)
            holder.imgMenu.setImageResource(resourceId)

            holder.itemView.setOnClickListener {
                // Rows are told apart by label text, not by position, so labels must be distinct;
                // the first matching branch wins, and a label matching none does nothing.
                when {
                    mItems[position] == getString(R.string.s_all_currencies) -> {
                        try {
                            // navigate throws if the action does not start from the current
                            // destination, for instance on a quick second tap after leaving; the
                            // exception is printed and the tap ignored.
                            holder.itemView.findNavController().navigate(R.id.action_navigation_other_to_allCurrenciesFragment)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    mItems[position] == getString(R.string.s_trading_chart) -> {
                        try {
                            holder.itemView.findNavController().navigate(R.id.action_navigation_other_to_tradingChartFragment)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    mItems[position] == getString(R.string.s_cryptocurrency) -> {
                        try {
                            holder.itemView.findNavController().navigate(R.id.action_navigation_other_to_cryptoFragment)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    mItems[position] == getString(R.string.s_settings) -> {
                        try {
                            holder.itemView.findNavController().navigate(R.id.action_navigation_other_to_settingsFragment)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // KASE is compared with the same literal that initViews adds, not with a
                    // string resource.
                    mItems[position] == "KASE" -> {
                        try {
                            holder.itemView.findNavController().navigate(R.id.action_navigation_other_to_kaseFragment)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    mItems[position] == getString(R.string.turn_off_ads) -> {
                        try {
                            //show dialog
                            createTwoButtonAlertDialog(
                                getString(R.string.turn_off_ads),
                                getString(R.string.turn_off_message)
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    mItems[position] == getString(R.string.s_valute_archive) -> {
                        try {
                            holder.itemView.findNavController().navigate(R.id.action_navigation_other_to_archiveFragment)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }
}
