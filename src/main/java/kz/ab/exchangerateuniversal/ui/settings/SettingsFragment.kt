/*
 * Settings screen that shows country, favorite currencies, language, notification state and theme
 * as a RecyclerView list, and routes taps to picker dialogs, navigation or external intents. When
 * the view is created it starts a rate fetch through HomeViewModel if the activity holds no rates.
 * Each observer copies its result onto MainActivity, and the resources result triggers initViews,
 * which rebuilds the flat list and a new SettingsAdapter. The dialogs report back through the
 * Listener callbacks implemented here, which save the choice in TinyDB, apply it and refresh the
 * affected row. Row actions are picked by fixed list positions, so the order built in initViews is
 * shared by the adapter and the callbacks.
 */
package kz.ab.exchangerateuniversal.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.onesignal.OneSignal

import java.util.ArrayList
import java.util.Locale

import kz.ab.exchangerateuniversal.MainActivity
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.model.SettingsAdditionalModel
import kz.ab.exchangerateuniversal.model.SettingsMainModel
import kz.ab.exchangerateuniversal.ui.home.CountryListDialogFragment
import kz.ab.exchangerateuniversal.ui.home.HomeViewModel
import kz.ab.exchangerateuniversal.utils.Constant
import kz.ab.exchangerateuniversal.utils.TinyDB

/**
 * Implements the callbacks of the country, language, theme and item list dialogs that the adapter
 * opens with childFragmentManager.
 */
class SettingsFragment : Fragment(), CountryListDialogFragment.Listener,
                            LanguageListDialogFragment.Listener, ThemeListDialogFragment.Listener,
                            ItemListDialogFragment.Listener  {

    /**
     * Set in onCreate by casting the context, so the fragment works only when hosted by
     * MainActivity; any other host makes the cast throw ClassCastException.
     */
    private lateinit var mActivity : MainActivity
    private lateinit var viewModel: HomeViewModel
    /**
     * Flat row list passed to SettingsAdapter as the same object. Strings are section titles,
     * SettingsMainModel entries are setting rows and SettingsAdditionalModel entries are action
     * rows. onItemClicked and onThemeClicked edit entries 4 and 5 in place, so the adapter sees
     * the change without getting a new list.
     */
    val list = mutableListOf<Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = context as MainActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Scoped to this fragment, so this HomeViewModel and its LiveData last as long as the
        // fragment, not the activity.
        viewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reloads the saved country code before the fetch below puts it in the request path and
        // passes it as an argument.
        mActivity.currentCountry = TinyDB(mActivity).getString(Constant.CURRENT_COUNTRY)

        // Each observer stores the latest result on the activity. Only the resources result
        // rebuilds the list, so after a fetch the rows appear once resources arrive.
        viewModel.ratesLiveData.observe(viewLifecycleOwner) {
            mActivity.exchangeRates = it
        }

        viewModel.ratesIBLiveData.observe(viewLifecycleOwner) {
            mActivity.exchangeRatesIB = it
        }

        viewModel.exchangersLiveData.observe(viewLifecycleOwner) {
            mActivity.exchangers = it
        }

        viewModel.cryptoLiveData.observe(viewLifecycleOwner) {
            mActivity.crypto = it
        }

        viewModel.resourcesLiveData.observe(viewLifecycleOwner) {
            mActivity.resourcesList = it
            initViews()
        }

        // With no rates on the activity, a fetch starts and initViews waits for the resources
        // observer. Otherwise the rows are built at once from data already held.
        if (mActivity.exchangeRates.isEmpty())
            viewModel.getRates("https://rates-api.example/api/NB/"+ mActivity.currentCountry +".json", mActivity.currentCountry, mActivity)
        else
            initViews()

    }

    /**
     * Rebuilds the whole row list from the activity and TinyDB, then installs a new adapter. The
     * indices are: 0 main title, 1 country, 2 favorites, 3 language, 4 notifications, 5 theme, 6
     * additional title, 7 write us, 8 rate app, 9 share, 10 empty title row. The click handlers
     * and the callbacks below depend on these indices.
     */
    private fun initViews() {
        list.clear()

        val listMain = mutableListOf<Any>()

        // The !! throws NullPointerException when context is null, for example after the fragment
        // is detached.
        mActivity.countries = context?.let { Constant.getCountries(it) }!!.toMutableList()
        // Finds the index of the country whose code matches the saved one. With no match it stays
        // 0, so the first country is shown; with duplicate codes the last match wins.
        var selected = 0
        for (i in 0..mActivity.countries.size-1)
            if (mActivity.countries[i].code == mActivity.currentCountry)
                selected = i

        listMain.add(SettingsMainModel(getString(R.string.s_country), mActivity.countries[selected].name))
        // The title and the saved favorite currencies share one label, split by a newline, and the
        // change text is used as the value.
        listMain.add(SettingsMainModel("${getString(R.string.s_favorite)}\n${Constant.getSavedCurrencies(mActivity, mActivity.currentCountry)}", getString(R.string.s_change)))

        val tinyDB = TinyDB(mActivity)
        var currentLang = tinyDB.getString(Constant.CURRENT_LOCALE)
        // Maps the saved locale code to its display name; a code missing from Constant.languages
        // shows an empty value.
        currentLang = Constant.languages[currentLang] ?: ""
        listMain.add(SettingsMainModel(getString(R.string.s_language), currentLang))

        // Only a status equal to true shows turned on; any other result shows turned off.
        listMain.add(SettingsMainModel(getString(R.string.s_notifications), if (Constant.getPushStatus(mActivity) == true) getString(R.string.s_turn_on) else getString(R.string.s_turn_off)))

        // 0 means no theme has been saved yet, which is treated as "follow system"
        var curTheme = tinyDB.getInt(Constant.CURRENT_THEME)
        curTheme = if (curTheme==0) AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM else curTheme

        // Any stored mode other than the three handled here shows an empty value.
        val theme = when (curTheme) {
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> getString(R.string.s_by_default)
            AppCompatDelegate.MODE_NIGHT_NO -> getString(R.string.s_light)
            AppCompatDelegate.MODE_NIGHT_YES -> getString(R.string.s_dark)
            else -> ""
        }
        listMain.add(SettingsMainModel(getString(R.string.s_theme), theme))




        val listAdditional = mutableListOf<Any>()
        listAdditional.add(SettingsAdditionalModel(getString(R.string.s_write_us), R.drawable.ic_write))
        listAdditional.add(SettingsAdditionalModel(getString(R.string.s_rate_app), R.drawable.ic_heart))
        listAdditional.add(SettingsAdditionalModel(getString(R.string.s_share_app), R.drawable.ic_share))


        list.add(getString(R.string.s_main_settings))
        list.addAll(listMain)
        list.add(getString(R.string.s_additional_settings))
        list.addAll(listAdditional)
        // The trailing String is typed as a title row by getItemViewType, which gives a blank last
        // row at index 10.
        list.add("")

        val rvSettings: RecyclerView = requireView().findViewById(R.id.rvSettings)
        rvSettings.apply {
            layoutManager = LinearLayoutManager(requireContext())
            hasFixedSize()
            // A new adapter is made on every rebuild, so every row is bound again from the current
            // list.
            adapter = SettingsAdapter(list, mActivity)
        }


    }

    /**
     * Saves the country, clears the exchangers held for the old one and starts a rate fetch for
     * the new code. It then rebuilds the rows so the country label changes at once; the resources
     * observer rebuilds them again when the fetch delivers.
     */
    override fun onCountryItemClicked(code: String) {

        TinyDB(mActivity).putString(Constant.CURRENT_COUNTRY, code)
        mActivity.currentCountry = code
        mActivity.exchangers.clear()

        viewModel.getRates("https://rates-api.example/api/NB/"+ mActivity.currentCountry +".json", mActivity.currentCountry, mActivity)

        list.clear()
        initViews()
    }


    /**
     * Handles the on/off list opened from row 4, whose entries are turn on, then turn off.
     * Position 0 re-enables push in OneSignal and saves true; any other position disables push and
     * saves false. The row model is changed in place and only row 4 is redrawn.
     */
    override fun onItemClicked(position: Int) {
        val model: SettingsMainModel = list[4] as SettingsMainModel
        if (position==0){
            OneSignal.disablePush(false)
            Constant.savePushStatus(mActivity, true)
            model.value = getString(R.string.s_turn_on)
        } else {
            OneSignal.disablePush(true)
            Constant.savePushStatus(mActivity, false)
            model.value = getString(R.string.s_turn_off)
        }
        val rvSettings: RecyclerView = requireView().findViewById(R.id.rvSettings)
        rvSettings.adapter?.notifyItemChanged(4)
    }

    /**
     * The three holders keep no view references; onBindViewHolder looks the views up by id on each
     * bind.
     */
    private inner class SettingsMainViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(
        inflater.inflate(R.layout.fragment_settings_main_item, parent, false)
        )

    private inner class SettingsAdditionalViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(
        inflater.inflate(R.layout.fragment_settings_additional_item, parent, false)
        )

    private inner class SettingsTitleViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(
        inflater.inflate(R.layout.fragment_settings_group_item, parent, false)
        )

    /**
     * Renders the shared row list with three view types, chosen in getItemViewType by each
     * element's class.
     */
    private inner class SettingsAdapter(private val mItems: List<Any>, private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val MAIN_TYPE: Int = 0
        private val TITLE_TYPE: Int = 1
        private val ADDITIONAL_TYPE: Int = 2

        /**
         * Any view type other than main or additional gets the title layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType==MAIN_TYPE) {
                SettingsMainViewHolder(LayoutInflater.from(parent.context), parent)
            } else if (viewType==ADDITIONAL_TYPE){
                SettingsAdditionalViewHolder(LayoutInflater.from(parent.context), parent)
            } else {
                SettingsTitleViewHolder(LayoutInflater.from(parent.context), parent)
            }
        }

        override fun getItemCount(): Int {
            return mItems.size
        }

        /**
         * Each bind sets a new click listener keyed by the position passed in, so the handlers
         * follow the fixed indices from initViews and not the model content.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            val type = getItemViewType(position)
            if (type == MAIN_TYPE) {

                val model: SettingsMainModel = mItems[position] as SettingsMainModel
                val txtTitle: TextView = holder.itemView.findViewById(R.id.txtTitle)
                val txtValue: TextView = holder.itemView.findViewById(R.id.txtValue)
                txtTitle.text = model.title
                txtValue.text = model.value

                holder.itemView.setOnClickListener {
                    // 1 opens the country picker, 2 goes to favorites, 3 opens the language
                    // picker, 4 opens the on/off list handled by onItemClicked and 5 opens the
                    // theme list handled by onThemeClicked. Exceptions from showing or navigating
                    // are printed and otherwise ignored.
                    when (position){
                        1 -> {
                            try {
                                CountryListDialogFragment.newInstance(mActivity.currentCountry).show(childFragmentManager, "dialog")
                            } catch (e : Exception){
                                e.printStackTrace()
                            }
                        }
                        2 -> {
                            try {
                                it.findNavController().navigate(R.id.action_settingsFragment_to_homeFavoriteFragment)
                            } catch (e : Exception){
                                e.printStackTrace()
                            }
                        }
                        3 -> {
                            try {
                                LanguageListDialogFragment.newInstance().show(childFragmentManager, "dialog")
                            } catch (e : Exception){
                                e.printStackTrace()
                            }
                        }
                        4 -> {
                            val listDialog = mutableListOf<String>()
                            listDialog.add(getString(R.string.s_turn_on))
                            listDialog.add(getString(R.string.s_turn_off))
                            try {
                                // On the JVM, mutableListOf returns a java.util.ArrayList, so this
                                // cast succeeds.
                                ItemListDialogFragment.newInstance(listDialog as ArrayList<String>).show(childFragmentManager, "dialog")
                            } catch (e : Exception){
                                e.printStackTrace()
                            }
                        }
                        5 -> {
                            val listDialog = mutableListOf<String>()
                            // The entry order must match the cases in onThemeClicked: 0 default, 1
                            // light, 2 dark.
                            listDialog.add(getString(R.string.s_by_default))
                            listDialog.add(getString(R.string.s_light))
                            listDialog.add(getString(R.string.s_dark))
                            try {
                                ThemeListDialogFragment.newInstance(listDialog as ArrayList<String>).show(childFragmentManager, "dialog")
                            } catch (e : Exception){
                                e.printStackTrace()
                            }
                        }
                    }
                }


            } else if (type == ADDITIONAL_TYPE){

                val model: SettingsAdditionalModel = mItems[position] as SettingsAdditionalModel
                val txtName: TextView = holder.itemView.findViewById(R.id.txtName)
                val imgIcon: ImageView = holder.itemView.findViewById(R.id.imgIcon)
                txtName.text = model.title
                // model.image holds a drawable resource id, which Glide loads into the icon.
                Glide.with(context)
                    .load(model.image)
                    .into(imgIcon)



                holder.itemView.setOnClickListener {
                    // Positions 7, 8 and 9 are write us, rate app and share, in the order they
                    // were added to listAdditional.
                    when(position){
                        7 -> {
                            try {
                                val emailIntent = Intent(Intent.ACTION_SENDTO)
                                emailIntent.data = Uri.parse("mailto:support@rates-api.example")
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "")
                                emailIntent.putExtra(Intent.EXTRA_TEXT, "message")
                                // The mail intent starts only when some activity can handle it;
                                // otherwise the tap does nothing.
                                if (emailIntent.resolveActivity(mActivity.packageManager) != null)
                                    startActivity(emailIntent)
                            } catch (e : Exception){
                                e.printStackTrace()
                            }
                        }
                        8 -> {
                            try {
                                // Appends the package name to Constant.shareUrl and opens it with
                                // ACTION_VIEW. If no app can handle it, ActivityNotFoundException
                                // is thrown and caught below.
                                val uri: Uri = Uri.parse(Constant.shareUrl+mActivity.packageName)
                                startActivity(Intent(Intent.ACTION_VIEW, uri))
                            } catch (e : Exception){
                                e.printStackTrace()
                            }
                        }
                        9 -> {
                            try {
                                val intent = Intent(Intent.ACTION_SEND).apply {
                                    this.type = "text/plain"
                                    val message: String = Constant.shareUrl+mActivity.packageName
                                    putExtra(Intent.EXTRA_SUBJECT, "Subject/Title")
                                    putExtra(Intent.EXTRA_TEXT, message)
                                }
                                // Wraps the plain text intent in a chooser so the user picks the
                                // target app.
                                startActivity(Intent.createChooser(intent, ""))
                            } catch (e : Exception){
                                e.printStackTrace()
                            }
                        }
                    }
                }


            } else {

                // Title rows are String entries, including the empty one at the end.
                val title: String = mItems[position] as String
                val txtTitle: TextView = holder.itemView.findViewById(R.id.txtTitle)
                txtTitle.text = title

            }

        }

        /**
         * The element's class decides the type: a String is a title, a SettingsMainModel is a main
         * row, and every other element falls to the additional type.
         */
        override fun getItemViewType(position: Int): Int {
            return if (mItems[position] is String) TITLE_TYPE else if (mItems[position] is SettingsMainModel) MAIN_TYPE else ADDITIONAL_TYPE
        }
    }

    /**
     * Saves the chosen locale code, resets the stored clickCount and asks the activity to apply
     * the new Locale. The language row itself is not refreshed here.
     */
    override fun onLanguageClicked(locale: String) {
        val tinyDB = TinyDB(mActivity)
        tinyDB.putString(Constant.CURRENT_LOCALE, locale)
        var mLocale = Locale(locale)
        tinyDB.putInt("clickCount", 0)
        mActivity.updateLocale(mLocale)
    }

    /**
     * The position follows the list built for row 5. Each case stores the AppCompatDelegate mode
     * in TinyDB, applies it app-wide through setDefaultNightMode and updates the row label. Any
     * other position changes nothing beyond the clickCount reset and the row 5 redraw.
     */
    override fun onThemeClicked(position: Int) {
        val model: SettingsMainModel = list[5] as SettingsMainModel
        val tinyDB = TinyDB(mActivity)
        tinyDB.putInt("clickCount", 0)
        when (position) {
            0 -> {
                tinyDB.putInt(Constant.CURRENT_THEME, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                model.value = getString(R.string.s_by_default)
            }
            1 -> {
                tinyDB.putInt(Constant.CURRENT_THEME, AppCompatDelegate.MODE_NIGHT_NO)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                model.value = getString(R.string.s_light)
            }
            2 -> {
                tinyDB.putInt(Constant.CURRENT_THEME, AppCompatDelegate.MODE_NIGHT_YES)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                model.value = getString(R.string.s_dark)
            }
        }
        val rvSettings: RecyclerView = requireView().findViewById(R.id.rvSettings)
        rvSettings.adapter?.notifyItemChanged(5)
    }
}
