/*
 * Shows the exchange rates for the current country as a list, with native ads mixed in, and lets
 * the user pick another country. When the activity is created it reads the stored settings, sets
 * the toolbar flag, asks HomeViewModel for rates and watches its LiveData, copying each result
 * into shared fields on MainActivity. Each mainListWithAds value replaces the list and builds a
 * new adapter. The native ad observer then puts the first ad at index ratesSize, so nothing is
 * inserted until ratesSize is above zero. Pull-to-refresh and a pick in the country dialog both
 * fetch rates again.
 */
package kz.ab.exchangerateuniversal.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import kz.ab.exchangerateuniversal.MainActivity
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.model.ExchangersModel
import kz.ab.exchangerateuniversal.utils.Constant
import kz.ab.exchangerateuniversal.utils.JsonReader
import kz.ab.exchangerateuniversal.utils.TinyDB
import java.util.Locale

class HomeFragment : Fragment(), CountryListDialogFragment.Listener {

    /**
     * Set in onCreate by casting the context, so the fragment only works inside MainActivity; any
     * other host makes the cast throw.
     */
    private lateinit var mActivity: MainActivity
    /**
     * Count of rate rows that come before the first ad; it stays 0 until ratesSizesLiveData emits,
     * and no ad is inserted while it is 0.
     */
    private var ratesSize = 0
    private lateinit var viewModel: HomeViewModel
    /**
     * The list the current adapter shows; each mainListWithAds value replaces it.
     */
    var list: MutableList<Any> = mutableListOf()



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = context as MainActivity
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_home, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item : MenuItem) : Boolean{
        if(item.itemId == R.id.action_change){
            // navigate throws when the current destination has no such action; the error is only
            // printed and the item still counts as handled.
            try {
                view?.findNavController()
                    ?.navigate(R.id.action_navigation_home_to_homeFavoriteFragment)
            }
            catch (e: Exception){
                e.printStackTrace()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Makes the activity rebuild its menu so this fragment's menu items are not left behind.
        mActivity.invalidateOptionsMenu()
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?
                              ): View {
        // Scoped to the fragment, so the view model outlives a rebuilt view and its LiveData hands
        // the last values to the new observers.
        viewModel = ViewModelProvider(this)[HomeViewModel::class.java]
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without a custom toolbar there is no flag image and no way to open the country dialog.
        if(mActivity.viewCustomToolbar != null){
            val imageViewImgFlag = mActivity.viewCustomToolbar!!.findViewById<ImageView>(R.id.imgCountry)
            imageViewImgFlag.setOnClickListener {
                if(!mActivity.isFinishing){
                    try {
                        val countryListDialogFragment = CountryListDialogFragment.newInstance(mActivity.currentCountry)
                        countryListDialogFragment.show(childFragmentManager, "dialog")
                    }
                    catch (e : Exception){
                        e.printStackTrace()
                    }
                }
            }
        }

        // Must run before getRates, because it sets currentCountry, which goes into the request
        // URL.
        loadConfig()

        val swipeHomeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeHomeRefreshLayout)
        // The spinner stays on until mainListWithAds delivers a list.
        swipeHomeRefreshLayout.isRefreshing = true

        viewModel.apply {
            // For a stored code such as "XX" this requests .../api/NB/XX.json.
            getRates("https://currency-feed.example/api/NB/${mActivity.currentCountry}.json",
                mActivity.currentCountry,
                mActivity
                )

            ratesLiveData.observe(viewLifecycleOwner) { exchangeRates ->
                mActivity.exchangeRates = exchangeRates
            }

            ratesIBLiveData.observe(viewLifecycleOwner) { exchangeRatesIB ->
                mActivity.exchangeRatesIB = exchangeRatesIB
            }

            exchangersLiveData.observe(viewLifecycleOwner) {
                mActivity.exchangers = it
                // Drops the exchangers with no currency as soon as they are stored.
                removeEmptyExchangers()
            }

            cryptoLiveData.observe(viewLifecycleOwner) { crypto ->
                mActivity.crypto = crypto
            }

            resourcesLiveData.observe(viewLifecycleOwner) { resources ->
                mActivity.resourcesList = resources
            }

            ratesSizesLiveData.observe(viewLifecycleOwner) { ratesSize ->
                this@HomeFragment.ratesSize = ratesSize
            }

            // Places the first native ad right after the rate rows
            nativeAdsLiveData.observe(viewLifecycleOwner){ nativeAds ->
                if (list.size >= ratesSize && ratesSize > 0) {
                    // A rebuilt view gets the same ad again for the list that already holds it.
                    if (nativeAds.size > 0 && nativeAds[0] !in list) {
                        // Example: with ratesSize 5 and 8 items, the ad goes to index 5, right
                        // after rows 0 to 4, and the later items move down one place.
                        list.add(ratesSize, nativeAds[0])
                        val rvRates = requireView().findViewById<RecyclerView>(R.id.rvRates)
                        rvRates.adapter?.notifyItemInserted(ratesSize)
                    }
                }

            }


            mainListWithAds.observe(viewLifecycleOwner) { mainList ->
                swipeHomeRefreshLayout.isRefreshing = false
                // This clears the list the previous adapter holds, unless the view was rebuilt and
                // mainList is that same list again. After that, list refers to the observed
                // mainList itself, so later ad inserts change that same list.
                if (list !== mainList) list.clear()
                list = mainList
                if (list != null) {
                    val rvRates = requireView().findViewById<RecyclerView>(R.id.rvRates)
                    // Symbols and names are parsed again on every list, before the adapter is
                    // built, since the adapter needs non-null symbols.
                    mActivity.symbols = Constant.parseSymbols(mActivity)
                    mActivity.names = Constant.parseNames(mActivity)
                    rvRates.layoutManager = LinearLayoutManager(requireContext())
                    rvRates.setHasFixedSize(true)
                    // The adapter is given the same list object, so later ad inserts show up
                    // through notifyItemInserted without a new adapter.
                    rvRates.adapter = HomeRatesAdapter(list, mActivity.symbols!!, mActivity.currentCountry, mActivity)
                }
            }
        }

        // The spinner stays on after the pull until the next mainListWithAds value turns it off.
        swipeHomeRefreshLayout.setOnRefreshListener {
            viewModel.getRates("https://currency-feed.example/api/NB/${mActivity.currentCountry}.json",
                mActivity.currentCountry,
                mActivity)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }


    /**
     * Keeps only exchangers whose currency is non-null and non-empty; the == true check makes a
     * null currency count as empty.
     */
    fun removeEmptyExchangers() {
        mActivity.exchangers =  mActivity.exchangers.filter {
            it.currency?.isNotEmpty() == true
        } as MutableList<ExchangersModel>
    }

    private fun loadConfig() {
        val db = TinyDB(mActivity)
        // A stored country is reused; with none stored, the default country is saved and push
        // status is set on.
        if (db.getString(Constant.CURRENT_COUNTRY)!!.isNotEmpty()) {
            mActivity.currentCountry = db.getString(Constant.CURRENT_COUNTRY)
        } else {
            db.putString(Constant.CURRENT_COUNTRY, Constant.getDefaultCountry(mActivity))
            Constant.savePushStatus(mActivity, true)
            mActivity.currentCountry = Constant.getDefaultCountry(mActivity)
        }
        // The device language is stored only when no locale is saved yet, so a choice made later
        // is kept.
        if(db.getString(Constant.CURRENT_LOCALE)!!.isEmpty()){
            db.putString(Constant.CURRENT_LOCALE, Locale.getDefault().language)
        }
        loadFlagIcon()

        // The currencies.json asset is copied into storage only when no dictionary is saved yet.
        if(db.getString(Constant.CURRENCIES_DICTIONARY)!!.isNotEmpty()){
            db.getString(Constant.CURRENCIES_DICTIONARY)
        }else {
            db.putString(
                Constant.CURRENCIES_DICTIONARY,
                JsonReader.getJsonDataFromAsset(mActivity, "currencies.json")
            )
        }

    }

    private fun loadFlagIcon(){
        val viewCustomToolbar = mActivity.viewCustomToolbar
        if (viewCustomToolbar != null) {
            // The flag image URL uses the country code, so it changes whenever currentCountry
            // changes.
            Glide.with(mActivity).load("https://www.currency-feed.example/img/${mActivity.currentCountry}.png").into(viewCustomToolbar.findViewById<ImageView>(R.id.imgCountry))
        }
    }

    /**
     * Saves the picked country, fetches its rates and reloads the flag; the list is replaced once
     * mainListWithAds emits the new data.
     */
    override fun onCountryItemClicked(code: String) {
        val db = TinyDB(mActivity)
        db.putString(Constant.CURRENT_COUNTRY, code)
        mActivity.currentCountry = code
        viewModel.getRates("https://currency-feed.example/api/NB/${mActivity.currentCountry}.json",
            mActivity.currentCountry,
            mActivity)
        loadFlagIcon()

    }

}
