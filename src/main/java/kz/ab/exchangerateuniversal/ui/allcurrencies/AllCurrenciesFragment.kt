/*
 * Shows every exchange rate in a pull-to-refresh RecyclerView, with native ads placed between
 * rows. Rates come from the hosting MainActivity's cache when it has any. Otherwise
 * AllCurrenciesViewModel fetches them for the country stored in TinyDB. Each rates result rebuilds
 * `list`, installs a new adapter and, when the activity's rewardedOn flag is set, asks the
 * ViewModel for ads. The ads arrive through nativeAdsLiveData and are added to the same `list`.
 */
package kz.ab.exchangerateuniversal.ui.allcurrencies

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.ads.nativead.NativeAd
import kz.ab.exchangerateuniversal.MainActivity
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.model.ExchangerateModel
import kz.ab.exchangerateuniversal.utils.Constant
import kz.ab.exchangerateuniversal.utils.TinyDB

class AllCurrenciesFragment : Fragment() {
    /**
     * Set in onCreate by casting the context, so this fragment requires MainActivity as host; the
     * activity holds the shared rate cache, country, names and symbols.
     */
    private lateinit var mActivity: MainActivity
    var exchangeRates: List<ExchangerateModel> = ArrayList()
    /**
     * Adapter rows: rate models plus NativeAd objects added by insertAds; cleared and refilled on
     * every rates result, which drops earlier ads.
     */
    var list = mutableListOf<Any>()
    private lateinit var viewModel: AllCurrenciesViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = context as MainActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewModel = ViewModelProvider(this)[AllCurrenciesViewModel::class.java]
        return inflater.inflate(R.layout.fragment_all_currencies, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    private fun initViews() {
        // A non-empty activity cache shows rates without a network call; otherwise the spinner
        // runs until ratesLiveData delivers.
        if (mActivity.exchangeRates.isNotEmpty()) {
            exchangeRates = mActivity.exchangeRates
            list.clear()
            list.addAll(exchangeRates)
            setAdapter()
        } else {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeAllCurrenciesRefreshLayout).isRefreshing =
                true
            val db = TinyDB(mActivity)
            // Stored as the activity's current country, which pull-to-refresh reuses to build the
            // same request.
            mActivity.currentCountry = db.getString(Constant.CURRENT_COUNTRY)
            viewModel.getRates("https://kursyvalut.info/api/NB/${mActivity.currentCountry}.json")
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeAllCurrenciesRefreshLayout)
            .setOnRefreshListener {
                viewModel.getRates("https://kursyvalut.info/api/NB/${mActivity.currentCountry}.json")
            }

        viewModel.nativeAdsLiveData.observe(viewLifecycleOwner) {
            insertAds(it)
        }
        viewModel.ratesLiveData.observe(viewLifecycleOwner) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeAllCurrenciesRefreshLayout).isRefreshing =
                false
            // A copy goes into the activity cache so a recreated fragment takes the first branch
            // above. After a failed fetch this is the ViewModel's previous value, possibly empty.
            mActivity.exchangeRates = it.toMutableList()
            exchangeRates = it
            list.clear()
            list.addAll(exchangeRates)
            setAdapter()
        }
    }

    // Places up to four native ads between the rate rows at fixed positions.
    private fun insertAds(ads: List<NativeAd>) {
        if (list.isNotEmpty() && ads.isNotEmpty()) {
            // Each position is checked after earlier inserts have shifted the list: with 20 rates
            // an ad goes to 8 (size 21), then 17 (size 22), and 25 fails. The type check skips a
            // slot that already holds an ad.
            if (list.size > 8 && list[8] is ExchangerateModel) {
                list.add(8, ads[0])
                requireView().findViewById<RecyclerView>(R.id.rvAllCurrencies).adapter?.notifyItemInserted(8)
            }
            if (list.size > 17 && ads.size > 1 && list[17] is ExchangerateModel){
                list.add(17, ads[1])
                requireView().findViewById<RecyclerView>(R.id.rvAllCurrencies).adapter?.notifyItemInserted(17)
            }
            if (list.size > 25 && ads.size > 2 && list[25] is ExchangerateModel){
                list.add(25, ads[2])
                requireView().findViewById<RecyclerView>(R.id.rvAllCurrencies).adapter?.notifyItemInserted(25)
            }
            if (list.size > 33 && ads.size > 3 && list[33] is ExchangerateModel){
                list.add(33, ads[3])
                requireView().findViewById<RecyclerView>(R.id.rvAllCurrencies).adapter?.notifyItemInserted(33)
            }
        }
    }

    private fun setAdapter() {
        requireView().findViewById<RecyclerView>(R.id.rvAllCurrencies).apply {
            mActivity.symbols = Constant.parseSymbols(mActivity)
            mActivity.names = Constant.parseNames(mActivity)

            layoutManager = LinearLayoutManager(requireContext())
            hasFixedSize()
            // The adapter receives this same list instance, which insertAds later changes in place
            // before notifying.
            adapter = AllCurrenciesAdapter(
                list,
                mActivity.names!!,
                mActivity.symbols!!,
                mActivity.currentCountry,
                mActivity
            )
            if (mActivity.rewardedOn)
                viewModel.loadNative(mActivity)
        }
    }
}
