/*
 * Shows a pull-to-refresh list of rates from KaseViewModel, priced in KZT. onViewCreated starts a
 * load with the spinner on. Each posted list stops the spinner, re-parses the activity's symbol
 * and name maps, and installs a new AllCurrenciesAdapter. A swipe repeats the same load.
 */
package kz.ab.exchangerateuniversal.ui.kase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kz.ab.exchangerateuniversal.MainActivity
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.ui.allcurrencies.AllCurrenciesAdapter
import kz.ab.exchangerateuniversal.utils.Constant

/**
 * KASE: the interbank rates of KZT (the Other screen offers it only for Kazakhstan).
 */
class KaseFragment : Fragment() {
    private lateinit var mActivity: MainActivity
    private lateinit var viewModel: KaseViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be MainActivity, or this cast throws.
        mActivity = context as MainActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so the rates survive a configuration change but are not shared
        // with other screens.
        viewModel = ViewModelProvider(this)[KaseViewModel::class.java]
        return inflater.inflate(R.layout.fragment_kase, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipe.setOnRefreshListener { viewModel.getRates() }

        viewModel.ratesLiveData.observe(viewLifecycleOwner) { rates ->
            swipe.isRefreshing = false
            // Both maps are parsed again on every update and stored on the activity, so the !!
            // reads below see non-null maps.
            mActivity.symbols = Constant.parseSymbols(mActivity)
            mActivity.names = Constant.parseNames(mActivity)
            view.findViewById<RecyclerView>(R.id.rvKase).apply {
                // A new layout manager and adapter are set on each update instead of updating the
                // existing adapter.
                layoutManager = LinearLayoutManager(requireContext())
                adapter = AllCurrenciesAdapter(
                    rates.toMutableList<Any>(), mActivity.names!!, mActivity.symbols!!, "KZT", mActivity
                )
            }
        }

        // Set before the first load, so the spinner shows until the observer above receives a
        // list.
        swipe.isRefreshing = true
        viewModel.getRates()
    }
}
