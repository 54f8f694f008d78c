/*
 * Shows the user's saved favorites, grouped under category titles, in a RecyclerView, and switches
 * to the full list of items when the adapter reports a header click. If the host activity holds no
 * rates yet, the view model fetches them for the saved country, and every LiveData result is
 * copied into shared fields on MainActivity. The list is first built when the resources result
 * arrives. getList rebuilds both lists from those activity fields and the saved codes, and each
 * rebuild installs a new adapter.
 */
package kz.ab.exchangerateuniversal.ui.home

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
import kz.ab.exchangerateuniversal.utils.Constant
import kz.ab.exchangerateuniversal.utils.TinyDB

class HomeFavoriteFragment : Fragment(), HomeFavoritesAdapter.HeaderClick {
    /**
     * Full list, refilled by every getList call: the Int 0 first, then each category title
     * followed by all of that category's items.
     */
    val list: MutableList<Any?> = ArrayList()

    companion object {
        fun newInstance() = HomeFavoriteFragment()
    }

    /**
     * Host activity, which holds the shared rate data, name maps and the current country that this
     * fragment reads and writes.
     */
    private lateinit var mActivity: MainActivity
    private lateinit var viewModel: HomeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The `as` cast throws if the fragment is hosted by any activity other than MainActivity.
        mActivity = context as MainActivity
        // Without this flag, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_favorite, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_done) {
            mActivity.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Makes the activity rebuild its menu after this fragment is gone.
        mActivity.invalidateOptionsMenu()
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home_favorites, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val db = TinyDB(mActivity)
        viewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
        // Read before the fetch and the list build, because both the URL and the saved-favorites
        // lookup depend on the country.
        mActivity.currentCountry = db.getString(Constant.CURRENT_COUNTRY)

        // Rates already held by the activity skip the network call, and the list is built at once
        // from the cached fields.
        if (mActivity.exchangeRates.isEmpty()) {
            viewModel.getRates(
                "https://currency-rates.example/api/NB/" + mActivity.currentCountry + ".json",
                mActivity.currentCountry,
                mActivity
            )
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

            // Only this observer builds the list. Any category whose LiveData has not emitted by
            // then is shown with no items.
            viewModel.resourcesLiveData.observe(viewLifecycleOwner) {
                mActivity.resourcesList = it
                initViews()
            }
        } else {
            initViews()
        }
    }

    private fun initViews() {
        // Arguments are evaluated in order, so getList assigns mActivity.names before the
        // `names!!` below reads it.
        val mAdapter = HomeFavoritesAdapter(
            getList(isAll = false),
            this,
            false,
            mActivity.names!!,
            mActivity.currentCountry,
            mActivity
        )
        requireView().findViewById<RecyclerView>(R.id.rvFavorites).apply {
            layoutManager = LinearLayoutManager(requireContext())
            hasFixedSize()
            adapter = mAdapter
        }
    }

    /**
     * Favorites only: the Int 0 first, then a title only for categories with at least one saved
     * entry, each followed by its favorites.
     */
    val favList: MutableList<Any?> = ArrayList()

    private fun getList(isAll: Boolean): List<Any?> {
        var i: Int
        // If nothing is saved for the country, the list falls back to empty, so no item is marked
        // favorite and favList holds only the leading 0.
        val favCurrencies = Constant.getSavedCurrencies(mActivity, mActivity.currentCountry)
            ?: ArrayList()
        list.clear()
        favList.clear()

        list.add(0)
        favList.add(0)

        list.add(getString(R.string.s_exchange_rates))

        // i counts the favorites found in the current category, so its title goes into favList
        // once. For example, with USD and EUR saved, favList gets 0, the title, then USD and EUR.
        i = 0
        val rateItems: MutableList<FavoritesModel?> = ArrayList<FavoritesModel?>()

        // Symbol and name maps are parsed again on every call, including each header click.
        mActivity.symbols = Constant.parseSymbols(mActivity)
        mActivity.names = Constant.parseNames(mActivity)
        for (model in mActivity.exchangeRates) {
            val itemModel = FavoritesModel().apply {
                code = model.code
                name = mActivity.names?.get(code)
            }

            if (favCurrencies.contains(model.code)) {
                if (i == 0) favList.add(getString(R.string.s_exchange_rates))
                itemModel.setFav(true)
                favList.add(itemModel)
                i++
            }
            rateItems.add(itemModel)
        }
        list.addAll(rateItems)

        list.add(getString(R.string.s_interbank))
        i = 0
        val interbankItems: MutableList<FavoritesModel?> = ArrayList<FavoritesModel?>()
        for (model in mActivity.exchangeRatesIB) {
            val itemModel = FavoritesModel().apply {
                this.code = model.code
                name = mActivity.names?.get(model.code)
                setIB(true)
            }
            // Interbank favorites are saved with an "IB_" prefix, so "IB_USD" marks the interbank
            // USD row without marking the plain USD rate.
            if (favCurrencies.contains("IB_" + model.code)) {
                if (i == 0) favList.add(getString(R.string.s_interbank))
                itemModel.setFav(true)
                favList.add(itemModel)
                i++
            }
            interbankItems.add(itemModel)
        }
        list.addAll(interbankItems)

        list.add(getString(R.string.s_exchangers))
        i = 0
        val exchangerItems: MutableList<FavoritesModel?> = ArrayList<FavoritesModel?>()
        for (model in mActivity.exchangers) {
            // Exchangers have no code field, so the name serves as both code and display name and
            // is the value matched against the saved set.
            val itemModel = FavoritesModel().apply {
                code = model.name
                name = model.name
            }
            if (favCurrencies.contains(model.name)) {
                if (i == 0) favList.add(getString(R.string.s_exchangers))
                itemModel.setFav(true)
                favList.add(itemModel)
                i++
            }
            exchangerItems.add(itemModel)
        }
        list.addAll(exchangerItems)

        list.add(getString(R.string.s_cryptocurrency))
        i = 0
        val cryptoItems: MutableList<FavoritesModel?> = ArrayList<FavoritesModel?>()
        for (model in mActivity.crypto) {
            val itemModel = FavoritesModel().apply {
                code = model.code
                name = model.name
            }
            // Crypto and resources are matched by bare code against the same saved set that the
            // rates use.
            if (favCurrencies.contains(model.code)) {
                if (i == 0) favList.add(getString(R.string.s_cryptocurrency))
                itemModel.setFav(true)
                favList.add(itemModel)
                i++
            }
            cryptoItems.add(itemModel)
        }
        list.addAll(cryptoItems)

        list.add(getString(R.string.s_resources))
        i = 0
        val resourceItems: MutableList<FavoritesModel?> = ArrayList<FavoritesModel?>()
        for (model in mActivity.resourcesList) {
            val itemModel = FavoritesModel().apply {
                code = model.code
                name = model.name
            }
            if (favCurrencies.contains(model.code)) {
                if (i == 0) favList.add(getString(R.string.s_resources))
                itemModel.setFav(true)
                favList.add(itemModel)
                i++
            }
            resourceItems.add(itemModel)
        }
        list.addAll(resourceItems)

        // Both lists are always rebuilt, and the flag only picks which one is returned.
        return if (isAll) list else favList
    }

    /**
     * The adapter calls this with the requested view. The lists are rebuilt and a new adapter
     * replaces the old one, so the favorite marks reflect the codes saved at that moment.
     */
    override fun onHeaderClick(isAll: Boolean) {
        val mAdapter = HomeFavoritesAdapter(
            getList(isAll = isAll),
            this,
            isAll,
            mActivity.names!!,
            mActivity.currentCountry,
            mActivity
        )
        requireView().findViewById<RecyclerView>(R.id.rvFavorites).apply {
            layoutManager = LinearLayoutManager(requireContext())
            hasFixedSize()
            adapter = mAdapter
        }
    }

}
