/*
 * Shows exchange rates for a chosen date. It builds an archive URL from a per-country prefix, the
 * formatted date in mDate and a per-country suffix, then asks ArchiveViewModel for rates. The date
 * starts as today and is changed through a DatePickerDialog opened from the options menu, while
 * swipe-to-refresh repeats the request for the current mDate. Each rates emission refills the
 * shared list and rebuilds the adapter, which can then trigger native ads that insertAds splices
 * into that same list.
 */
package kz.ab.exchangerateuniversal.ui.archive

import android.annotation.SuppressLint
import android.app.DatePickerDialog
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.ads.nativead.NativeAd
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kz.ab.exchangerateuniversal.MainActivity
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.model.ExchangerateModel
import kz.ab.exchangerateuniversal.ui.allcurrencies.AllCurrenciesAdapter
import kz.ab.exchangerateuniversal.utils.Constant
import kz.ab.exchangerateuniversal.utils.TinyDB

class ArchiveFragment : Fragment() {

    private lateinit var viewModel: ArchiveViewModel
    private lateinit var mActivity: MainActivity

    /**
     * Holds ExchangerateModel and NativeAd items together, hence Any. The adapter gets this same
     * instance, so insertions here appear after notifyItemInserted without a new adapter.
     */
    var list = mutableListOf<Any>()
    /**
     * Date text in the country's archive format, placed between the URL prefix and suffix. It
     * stays empty until getToday runs.
     */
    var mDate = ""
    /**
     * Last date picked in the dialog. While null, the picker opens on today.
     */
    var dateTime: Calendar? = null
    var exchangeRates = listOf<ExchangerateModel>()

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires the hosting activity to be MainActivity, because the cast fails otherwise.
        mActivity = context as MainActivity
        setHasOptionsMenu(true)
    }

    override fun onDestroy() {
        // Rebuilds the activity menu so the date action this fragment added is not kept after it
        // is destroyed.
        mActivity.invalidateOptionsMenu()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_archive, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_date) {
            val sdf = Constant.getArchiveDateFormat(mActivity.currentCountry)
            // A null pattern becomes an empty pattern string.
            showDateTimePicker(sdf ?: "")

            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewModel = ViewModelProvider(this)[ArchiveViewModel::class.java]

        return inflater.inflate(R.layout.fragment_archive, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
    }

    private fun initViews() {
        val sdf = Constant.getArchiveDateFormat(mActivity.currentCountry)
        // Runs before the URL is built, so the first request uses today's date.
        getToday(sdf ?: "")

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true

        val db = TinyDB(mActivity)
        // The stored country replaces the activity's value and is used for both the URL and the
        // request.
        val country = db.getString(Constant.CURRENT_COUNTRY)
        mActivity.currentCountry = country

        val archiveUrl =
            Constant.getArchiveUrl(mActivity.currentCountry) + mDate + Constant.getArchivePostUrl(
                mActivity.currentCountry
            )

        viewModel.getArchiveRates(archiveUrl, mActivity.currentCountry)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            // Rebuilt on each refresh so it uses mDate as last set by the picker.
            val archiveUrl =
                Constant.getArchiveUrl(mActivity.currentCountry) + mDate + Constant.getArchivePostUrl(
                    mActivity.currentCountry
                )
            viewModel.getArchiveRates(archiveUrl, mActivity.currentCountry)
        }

        viewModel.getNativeAdsLiveData().observe(this.viewLifecycleOwner) { ads ->
            insertAds(ads)
        }

        // Each emission replaces the whole list with rates only, which drops earlier ads, and then
        // builds a fresh adapter.
        viewModel.getRatesLiveData().observe(this.viewLifecycleOwner) { rates ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                false

            exchangeRates = rates
            list.clear()
            list.addAll(exchangeRates)
            setAdapter()
        }
    }

    private fun getToday(sdf: String) {
        val calendar = Calendar.getInstance()
        @SuppressLint("SimpleDateFormat") val format = SimpleDateFormat(sdf, Locale.getDefault())
        val result = format.format(calendar.time)
        mDate = result
    }

    private fun showDateTimePicker(sdf: String) {
        val currentDate = Calendar.getInstance()
        val date = Calendar.getInstance()
        // This local shadows the field, so the dialog opens on the last picked date or on today.
        val dateTime = dateTime ?: currentDate

        DatePickerDialog(mActivity, R.style.DialogTheme, { _, year, monthOfYear, dayOfMonth ->

            try {
                // Sets year, month and day while leaving the time fields from getInstance. The
                // picker's month is zero-based, as Calendar expects.
                date[year, monthOfYear] = dayOfMonth
                @SuppressLint("SimpleDateFormat") val format = SimpleDateFormat(sdf, Locale.getDefault())
                val result = format.format(date.time)
                mDate = result
                // Stored so the next opening of the dialog starts on this day.
                this.dateTime = date

                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
                val archiveUrl =
                    Constant.getArchiveUrl(mActivity.currentCountry) + mDate + Constant.getArchivePostUrl(mActivity.currentCountry)
                viewModel.getArchiveRates(archiveUrl, mActivity.currentCountry)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }, dateTime[Calendar.YEAR],
            dateTime[Calendar.MONTH],
            dateTime[Calendar.DAY_OF_MONTH]
        ).apply {
            // Days after now cannot be chosen.
            datePicker.maxDate = System.currentTimeMillis()
            // Click the picker's first touchable view when the dialog opens
            datePicker.touchables[0].performClick()
            show()
        }

    }

    // Places native ads at fixed positions between the rates
    private fun insertAds(data: List<NativeAd>) {
        // Ads go at indices 8, 17, 25 and 33, one ad per slot in order, and each check sees the
        // earlier insertions. With 10 rates, only the first ad fits: the size becomes 11, which is
        // not above 17. The "is ExchangerateModel" test skips a slot that already holds an ad, so
        // a repeat call adds nothing there.
        if (list.isNotEmpty() && data.isNotEmpty()) {
            if (list.size > 8 && list[8] is ExchangerateModel) {
                list.add(8, data[0])
                requireView().findViewById<RecyclerView>(R.id.rvArchive).let {
                    it.adapter?.notifyItemInserted(8)
                }
            }
            if (list.size > 17 && data.size > 1 && list[17] is ExchangerateModel) {
                list.add(17, data[1])
                requireView().findViewById<RecyclerView>(R.id.rvArchive).let {
                    it.adapter?.notifyItemInserted(17)
                }
            }
            if (list.size > 25 && data.size > 2 && list[25] is ExchangerateModel) {
                list.add(25, data[2])
                requireView().findViewById<RecyclerView>(R.id.rvArchive).let {
                    it.adapter?.notifyItemInserted(25)
                }
            }
            if (list.size > 33 && data.size > 3 && list[33] is ExchangerateModel) {
                list.add(33, data[3])
                requireView().findViewById<RecyclerView>(R.id.rvArchive).let {
                    it.adapter?.notifyItemInserted(33)
                }
            }
        }
    }

    private fun setAdapter() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rvArchive)
        mActivity.symbols = Constant.parseSymbols(mActivity)
        mActivity.names = Constant.parseNames(mActivity)

        // A new layout manager and adapter are set on every rates emission.
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.hasFixedSize()

        // Needs both parse results to be non-null, because !! throws otherwise.
        recyclerView.adapter = AllCurrenciesAdapter(
            list, mActivity.names!!, mActivity.symbols!!,
            mActivity.currentCountry, mActivity
        )
        // Ads are requested only after the list is filled, so insertAds has rates to place them
        // between.
        if (mActivity.rewardedOn) {
            viewModel.loadNative(mActivity)
        }
    }
}
