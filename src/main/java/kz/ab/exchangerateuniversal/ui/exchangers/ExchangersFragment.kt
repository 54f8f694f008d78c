/*
 * Shows the exchange offices of the current country in a list that can be refreshed, searched by
 * name and sorted by one currency's rate, with native ads mixed in. Offices come from the view
 * model's exchangers LiveData, or from the host activity's list when that list is already filled.
 * The activity's list serves as the cache that every search and sort starts from. The exchangers
 * field is the working copy, and list holds those offices plus NativeAd items and is the list the
 * adapter shows. Sorting takes two dialogs in turn: a buy/sell choice, then a list of currency
 * codes whose position picks the code to sort by.
 */
package kz.ab.exchangerateuniversal.ui.exchangers

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.material.textfield.TextInputEditText
import java.util.Locale
import kz.ab.exchangerateuniversal.ExchangersAdapter
import kz.ab.exchangerateuniversal.MainActivity
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.model.ExchangersModel
import kz.ab.exchangerateuniversal.utils.Constant
import kz.ab.exchangerateuniversal.utils.TinyDB

class ExchangersFragment : Fragment(), ExchangersSortDialogFragment.Listener {

    private lateinit var viewModel: ExchangersViewModel
    private lateinit var mActivity: MainActivity
    /**
     * Working copy behind the screen; each load, search and sort replaces it with a new list
     * rather than editing it.
     */
    private var exchangers = mutableListOf<ExchangersModel>()
    private var adapter: ExchangersAdapter? = null
    /**
     * Mixed rows of ExchangersModel and NativeAd; the adapter is given this same list, so
     * insertAds can add to it and notify in place.
     */
    var list: MutableList<Any> = arrayListOf()
    /**
     * Distinct currency codes in first-seen order; positions from the currency dialog index into
     * this list.
     */
    private val codes = mutableListOf<String>()
    private var isBuy = true
    /**
     * Set just before the search box is cleared in code, so the text change that follows is
     * skipped instead of filtered.
     */
    var clearFilterFlag = false
    var searchValue: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be MainActivity; any other host makes this cast throw.
        mActivity = context as MainActivity
        this.setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_exchangers, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_sort) {
            val fragment: DialogFragment
            val titles: ArrayList<String> = arrayListOf()
            titles.add(getString(R.string.s_profitable_buy))
            titles.add(getString(R.string.s_profitable_sell))
            try {
                fragment = ExchangersSortDialogFragment.newInstance(titles, "ex_type")
                fragment.show(childFragmentManager, "dialog")
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else if (item.itemId == R.id.action_search) {
            val viewTopFilter = requireView().findViewById<LinearLayout>(R.id.viewTopFilter)
            // Hiding the bar only dismisses the keyboard; a typed filter stays applied.
            if (viewTopFilter.visibility == View.GONE) viewTopFilter.visibility = View.VISIBLE else {
                mActivity.hideKeyboard()
                viewTopFilter.visibility = View.GONE
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Asks the activity to rebuild its menu so the sort and search items inflated here are
        // dropped.
        mActivity.invalidateOptionsMenu()
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        viewModel = ViewModelProvider(this)[ExchangersViewModel::class.java]

        return inflater.inflate(R.layout.fragment_exchangers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // An empty activity cache means a first visit: read the saved country, show the spinner
        // and fetch. Otherwise the list is rebuilt from the cache with no network call.
        if (mActivity.exchangers.isEmpty()) {
            val db = TinyDB(mActivity)
            val currentCountryCode = db.getString(Constant.CURRENT_COUNTRY)
            // Kept on the activity because refresh, setAdapter and the adapter all read the
            // country from there.
            mActivity.currentCountry = currentCountryCode

            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeExchangersRefreshLayout).isRefreshing =
                    true
            val url = "https://www.rates-service.example/api/exchangers/" + mActivity.currentCountry + ".json"
            viewModel.getExchangers(url, mActivity)
        } else {
            exchangers = mActivity.exchangers
            getCodes()
            list.clear()
            list.addAll(exchangers)
            this.setAdapter()
        }

        this.initViews()
    }

    fun removeEmptyExchangers() {
        // Drops offices whose currency list is null or empty, so they are neither shown nor
        // cached.
        exchangers = exchangers.filter { x -> x.currency != null && x.currency!!.isNotEmpty() } as MutableList<ExchangersModel>
    }

    private fun initViews() {

        // Setting the search text fires afterTextChanged, which filters the cached list by an
        // empty string and so shows every named office until new data arrives.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeExchangersRefreshLayout).setOnRefreshListener {
            searchValue = null
            requireView().findViewById<TextInputEditText>(R.id.etSearch).setText("")
            val url = ("https://www.rates-service.example/api/exchangers/" + mActivity.currentCountry) + ".json"
            viewModel.getExchangers(url, mActivity)
        }

        viewModel.nativeAdsLiveData.observe(viewLifecycleOwner) {
            insertAds(it)
        }

        viewModel.exchangersLiveData.observe(viewLifecycleOwner) {
            // The spinner stops on every emission; a null result leaves the current list as it
            // was.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeExchangersRefreshLayout).isRefreshing = false
            mActivity.symbols = Constant.parseSymbols(mActivity)
            if (it != null) {
                list.clear()
                exchangers = it
                removeEmptyExchangers()
                getCodes()
                // The activity keeps the filtered list. Name search starts again from the
                // activity's list.
                mActivity.exchangers = exchangers
                list.addAll(exchangers)
                this.setAdapter()
            }
        }

        requireView().findViewById<TextInputEditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                // Skips exactly one change, the one made when sortExchangers clears the box, so
                // the sorted list isn't replaced by a fresh name filter.
                if (clearFilterFlag) {
                    searchValue = null
                    clearFilterFlag = false
                } else {
                    searchValue = editable.toString()
                    this@ExchangersFragment.filterExchangers(searchValue!!)
                }
            }
        })
    }

    /**
     * Example: offices with [USD, EUR] and [EUR, RUB] give codes USD, EUR, RUB; null codes are
     * skipped.
     */
    private fun getCodes() {
        codes.clear()
        exchangers.forEach { x ->
            if (x.currency != null && x.currency!!.isNotEmpty()) {
                x.currency!!.forEach { y ->
                    if (!codes.contains(y.code)) {
                        y.code?.let { codes.add(it) }
                    }
                }
            }
        }
    }

    // Appends an ad to short lists and places ads at fixed positions 8, 17 and 25
    private fun insertAds(nativeAds: List<NativeAd>) {
        if (nativeAds.isEmpty()) return

        if (list.isNotEmpty()) {
            val adPosition = 8
            val size = list.size
            // Trace: five offices get an ad appended at index 5, which leaves the list too short
            // for the later slots.
            if (size < adPosition && list[size - 1] is ExchangersModel) {
                list.add(size, nativeAds[0])
                requireView().findViewById<RecyclerView>(R.id.rvExchangers).adapter?.notifyItemInserted(size)
            }
            // Each slot is checked after earlier inserts, so its index counts ad rows too. A slot
            // that already holds an ad is left alone.
            if (list.size > adPosition) {
                if (list[adPosition] is ExchangersModel) {
                    list.add(adPosition, nativeAds[0])
                    requireView().findViewById<RecyclerView>(R.id.rvExchangers).adapter?.notifyItemInserted(adPosition)
                }
            }
            if (list.size > 17 && nativeAds.size > 1)
                if (list[17] is ExchangersModel) {
                    list.add(17, nativeAds[1])
                    requireView().findViewById<RecyclerView>(R.id.rvExchangers).adapter?.notifyItemInserted(17)
                }
            if (list.size > 25 && nativeAds.size > 2)
                if (list[25] is ExchangersModel) {
                    list.add(25, nativeAds[2])
                    requireView().findViewById<RecyclerView>(R.id.rvExchangers).adapter?.notifyItemInserted(25)
                }
        }
    }

    private fun setAdapter() {
        mActivity.symbols = Constant.parseSymbols(mActivity)
        mActivity.names = Constant.parseNames(mActivity)

        requireView().findViewById<RecyclerView>(R.id.rvExchangers).apply {
            layoutManager = LinearLayoutManager(requireContext())
            setHasFixedSize(true)
            // A new adapter and layout manager are set on each call, so the whole list is redrawn.
            adapter = ExchangersAdapter(list, mActivity.symbols!!, mActivity.currentCountry, mActivity)
        }

        // Ads are asked for again on each redraw because the list was just rebuilt without them;
        // they arrive through nativeAdsLiveData.
        if (mActivity.rewardedOn) {
            viewModel.loadNative(mActivity)
        }
    }

    /**
     * Returns the index of the first currency with this code, or 0 if there is none.
     * sortExchangers only calls it for offices that passed hasCode, so the fallback isn't reached
     * there.
     */
    private fun getPosition(currencies: List<ExchangersModel.Currency>, code: String): Int {
        for (i in currencies.indices) {
            if (currencies[i].code == code) return i
        }
        return 0
    }

    private fun hasCode(currencies: List<ExchangersModel.Currency>, code: String): Boolean {
        return currencies.firstOrNull { x -> x.code == code } != null
    }

    /**
     * Matching is a case-insensitive substring test on the name, always run against the full
     * cached list, so deleting characters widens the result again. Offices without a name never
     * match.
     */
    private fun filterExchangers(value: String) {
        try {
            list.clear()
            exchangers = mActivity.exchangers
            exchangers = exchangers.filter {
                it.name != null && it.name!!.lowercase(Locale.getDefault()).contains(
                    value.lowercase(Locale.getDefault())
                )
            } as MutableList<ExchangersModel>
            list.addAll(exchangers)
            this.setAdapter()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Offices without the chosen code are left out of the shown list before sorting.
     */
    private fun sortExchangers(code: String, isBuy: Boolean) {
        try {
            list.clear()
            exchangers = mActivity.exchangers
            exchangers = exchangers.filter {
                it.currency != null && hasCode(it.currency!!, code)
            } as MutableList<ExchangersModel>
            // A buy sort puts the lowest sell rate first. A sell sort puts the highest buy rate
            // first. Spaces are removed before parsing, so "1 234.5" becomes 1234.5. An office
            // with no number for that rate goes last.
            if (isBuy) {
                // Example for a buy sort: sell rates 471, 469.5 and "-" are ordered 469.5, 471,
                // then the one that doesn't parse.
                exchangers = exchangers.sortedBy { x ->
                    x.currency!![getPosition(x.currency!!, code)].sell?.replace(" ", "")?.toDoubleOrNull() ?: Double.POSITIVE_INFINITY
                }.toMutableList()
            } else {
                // For a sell sort, buy rates 468, 470 and null are ordered 470, 468, null: sorted
                // ascending with null as negative infinity, then reversed.
                exchangers = exchangers.sortedBy { x ->
                    x.currency!![getPosition(x.currency!!, code)].buy?.replace(" ", "")?.toDoubleOrNull() ?: Double.NEGATIVE_INFINITY
                }.reversed().toMutableList()
            }
            list.addAll(exchangers)
            // The cached list keeps every exchanger, those with this code first in the sorted
            // order, so later name searches, sorts and reopening the screen see them all.
            mActivity.exchangers = (exchangers + mActivity.exchangers).distinct().toMutableList()
            this.setAdapter()

            // A visible search bar may still hold text. Clearing it with the flag set keeps the
            // text watcher from filtering again and undoing this sort.
            val viewTopFilter = requireView().findViewById<View>(R.id.viewTopFilter)
            if (viewTopFilter.visibility == View.VISIBLE) {
                clearFilterFlag = true
                requireView().findViewById<TextInputEditText>(R.id.etSearch).setText("")
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onItemClicked(position: Int) {
        this.sortExchangers(codes[position], isBuy)
    }

    override fun onSortTypeClicked(position: Int) {
        // Position 0 counts as buy, matching the title order built in onOptionsItemSelected.
        isBuy = position == 0
        val fragment: DialogFragment
        val titles: ArrayList<String> = arrayListOf()
        // A code with no name is shown as the code, so positions match codes.
        codes.forEach { x -> titles.add(mActivity.names?.get(x) ?: x) }
        fragment = ExchangersSortDialogFragment.newInstance(titles, "ex_currency_type")
        fragment.show(childFragmentManager, "dialog")
    }
}
