/*
 * Shows the converter's currency picker in a RecyclerView, switching between all currencies and
 * only the saved ones. getList rebuilds two shared lists from the host activity's exchange rates
 * and crypto entries. One holds every entry under both section titles, and the other holds just
 * the saved entries, marked isFav. A header click from the adapter comes back through
 * onHeaderClick, which rebuilds the lists and attaches a new adapter for the chosen mode. The done
 * action leaves through the activity's back handling.
 */
package kz.ab.exchangerateuniversal.ui.converter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kz.ab.exchangerateuniversal.MainActivity
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.model.FavoritesModel
import kz.ab.exchangerateuniversal.ui.home.HomeFavoriteViewModel
import kz.ab.exchangerateuniversal.ui.home.HomeFavoritesAdapter
import kz.ab.exchangerateuniversal.utils.Constant

class ConverterFavoriteFragment : Fragment(), HomeFavoritesAdapter.HeaderClick {
    private lateinit var mActivity: MainActivity
    private lateinit var viewModel: HomeFavoriteViewModel
    /**
     * Both lists are cleared and refilled on every getList call and handed to the adapter as these
     * same objects, so a rebuild also changes what an earlier adapter holds.
     */
    val list: MutableList<Any> = ArrayList()
    val favList: MutableList<Any?> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be MainActivity, or this cast throws.
        mActivity = context as MainActivity
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_favorite, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_done) {
            mActivity.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Asks the activity to rebuild its options menu once this fragment, and the done item it
        // added, goes away.
        mActivity.invalidateOptionsMenu()
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home_favorites, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(HomeFavoriteViewModel::class.java)
        initViews()
    }

    private fun initViews() {
        // The screen starts in saved-only mode. getList runs before the adapter is built because
        // it refreshes mActivity.names, which the adapter constructor then reads.
        val list = getList(false)
        val rvFavorites = requireView().findViewById<RecyclerView>(R.id.rvFavorites)
        rvFavorites.layoutManager = LinearLayoutManager(requireContext())
        rvFavorites.hasFixedSize()
        rvFavorites.adapter =
            HomeFavoritesAdapter(list, this, false, mActivity.names!!, mActivity.currentCountry, mActivity)
    }

    private fun getList(isAll: Boolean): List<Any?> {
        var savedConverterCurrencies =
            Constant.getSavedConverterCurrencies(mActivity, mActivity.currentCountry)
        // With nothing stored, no entry is marked and the saved list holds only the leading 0.
        if (savedConverterCurrencies == null) savedConverterCurrencies = ArrayList()
        list.clear()
        favList.clear()
        // Leading 0 entry in both lists, followed by section titles and items
        list.add(0)
        favList.add(0)
        list.add(getString(R.string.s_exchange_rates))
        val exchange = ArrayList<FavoritesModel>()
        mActivity.symbols = Constant.parseSymbols(mActivity)
        mActivity.names = Constant.parseNames(mActivity)
        var savedRatesCount = 0
        // A section title enters the saved list only just before that section's first saved entry,
        // so a section with no saved entries gets no title. Example: saved USD and BTC give 0,
        // exchange title, USD, crypto title, BTC.
        for (exchangerateModel in mActivity.exchangeRates) {
            val favoritesModel = FavoritesModel()
            favoritesModel.code = exchangerateModel.code
            favoritesModel.name = mActivity.names?.get(exchangerateModel.code)
            if (savedConverterCurrencies.contains(exchangerateModel.code)) {
                if (savedRatesCount == 0) {
                    favList.add(getString(R.string.s_exchange_rates))
                }
                favoritesModel.isFav = true
                favList.add(favoritesModel)
                savedRatesCount++
            }
            exchange.add(favoritesModel)
        }
        list.addAll(exchange)
        list.add(getString(R.string.s_cryptocurrency))
        var savedCryptoCount = 0
        val cryptoConverterModels = ArrayList<FavoritesModel>()
        for (cryptoConverterModel in mActivity.crypto) {
            val favoritesModel = FavoritesModel()
            favoritesModel.code = cryptoConverterModel.code
            favoritesModel.name = cryptoConverterModel.name
            if (savedConverterCurrencies.contains(cryptoConverterModel.code)) {
                if (savedCryptoCount == 0) {
                    favList.add(getString(R.string.s_cryptocurrency))
                }
                favoritesModel.isFav = true
                favList.add(favoritesModel)
                savedCryptoCount++
            }
            cryptoConverterModels.add(favoritesModel)
        }
        list.addAll(cryptoConverterModels)
        // Both lists are built on every call, whichever one is returned.
        return if (isAll) list else favList
    }

    /**
     * Rebuilds both lists and replaces the adapter, passing isAll so it renders the requested
     * mode.
     */
    override fun onHeaderClick(isAll: Boolean) {
        val list = getList(isAll)
        requireView().findViewById<RecyclerView>(R.id.rvFavorites).also {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.hasFixedSize()
            it.adapter =
                HomeFavoritesAdapter(list, this, isAll, mActivity.names!!, mActivity.currentCountry, mActivity)
        }
    }
}
