/*
 * Shows the crypto quote list with pull-to-refresh and places native ads among the rows. Quotes
 * come from the host MainActivity's cached crypto list when it is filled, otherwise from
 * CryptoViewModel, whose result is cached back on the activity. Each delivery refills the shared
 * list and builds a new CryptoAdapter over it. When rewarded ads are on, setAdapter asks the view
 * model for native ads, and their delivery inserts them into that same list. mActivity is set in
 * onCreate and viewModel in onCreateView, both before onViewCreated uses them.
 */
package kz.ab.exchangerateuniversal.ui.crypto

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.ads.nativead.NativeAd
import kotlinx.android.synthetic.main.fragment_crypto.*
import kz.ab.exchangerateuniversal.MainActivity
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.model.CryptoModel

class CryptoFragment : Fragment() {
    var crypto : List<CryptoModel> = mutableListOf()
    /**
     * Backing list handed to CryptoAdapter by reference: insertAds mutates it and notifies the
     * adapter, while each new quote delivery clears it and drops any ads.
     */
    var list : MutableList<Any> = mutableListOf()
    private lateinit var mActivity : MainActivity
    private lateinit var viewModel: CryptoViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be MainActivity, or this cast throws.
        mActivity = context as MainActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        viewModel = ViewModelProvider(this).get(CryptoViewModel::class.java)
        return inflater.inflate(R.layout.fragment_crypto, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A non-empty activity cache skips the network request and the refresh spinner.
        if (mActivity.crypto.isNotEmpty()) {
            crypto = mActivity.crypto
            list.clear()
            list.addAll(crypto)
            setAdapter()
        }else {
            view.findViewById<SwipeRefreshLayout>(R.id.swipeCryptoRefreshLayout).isRefreshing = true
            viewModel.getCrypto("https://www.rates-api.example/api/resources/cryptocurrency.json")
        }

        initViews()
    }

    private fun initViews() {
        swipeCryptoRefreshLayout.setOnRefreshListener {
            viewModel.getCrypto("https://www.rates-api.example/api/resources/cryptocurrency.json")
        }

        // Observers are tied to the view lifecycle, so they stop with the view and are registered
        // again each time onViewCreated runs.
        viewModel.nativeAdsLiveData.observe(viewLifecycleOwner, Observer {
            insertAds(it)
        })

        viewModel.cryptoLiveData.observe(viewLifecycleOwner, Observer {
            swipeCryptoRefreshLayout.isRefreshing = false
            mActivity.crypto = it
            crypto = it
            list.clear()
            list.addAll(crypto)
            setAdapter()
        })
    }

    // Places up to four native ads at fixed positions among the coin rows.
    private fun insertAds(ads: List<NativeAd>) {


            // Each position refers to the list after the earlier inserts. With 40 coins, ads land
            // before zero-based coins 8, 16, 23 and 30, leaving 8, 8, 7 and 7 coin rows before
            // each ad. The "is CryptoModel" checks also stop a later delivery from putting a
            // second ad at a position that already holds one.
            if (list.isNotEmpty() && ads.isNotEmpty()) {
                try {
                    if (list.size > 8 && list[8] is CryptoModel) {
                        list.add(8, ads[0])
                        rvCrypto.adapter?.notifyItemInserted(8)
                    }

                    if (list.size > 17 && ads.size > 1 && list[17] is CryptoModel) {
                        list.add(17, ads[1])
                        rvCrypto.adapter?.notifyItemInserted(17)
                    }

                    if (list.size > 25 && ads.size > 2 && list[25] is CryptoModel) {
                        list.add(25, ads[2])
                        rvCrypto.adapter?.notifyItemInserted(25)
                    }

                    if (list.size > 33 && ads.size > 3 && list[33] is CryptoModel) {
                        list.add(33, ads[3])
                        rvCrypto.adapter?.notifyItemInserted(33)
                    }


                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
    }

    /**
     * A new layout manager and adapter are set on every call, so the view is rebuilt from list.
     * Ads requested here arrive later through nativeAdsLiveData.
     */
    private fun setAdapter() {
        rvCrypto.layoutManager = LinearLayoutManager(requireContext())
        rvCrypto.hasFixedSize()
        val cryptoRecyclerViewAdapter = CryptoAdapter(list, mActivity)
        rvCrypto.adapter = cryptoRecyclerViewAdapter

        if (mActivity.rewardedOn) {
            viewModel.loadNative(mActivity)
        }
    }
}
