/*
 * Shows four line charts of a coin's price history over four time ranges, using a coin code and
 * name passed in the fragment arguments. onCreate reads the arguments and sets the action bar
 * title. onCreateView gets the ChartsViewModel, and onViewCreated starts four history requests and
 * observes four matching LiveData. Each non-null result goes through setChart, which plots each
 * point's high against its time and styles the chart. The code must already be read when initViews
 * runs, because it is appended to every request URL.
 */
package kz.ab.exchangerateuniversal.ui.crypto

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import kz.ab.exchangerateuniversal.MainActivity
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.model.cryptohistory.CryptoHistoryModel
import kz.ab.exchangerateuniversal.utils.Constant

class ChartsFragment : Fragment() {

    private lateinit var viewModel: ChartsViewModel
    private lateinit var mActivity: MainActivity
    /**
     * Both start as "" but become null if an argument key is missing, since getString returns null
     * then. The title and the URLs use them as they are.
     */
    var code: String? = ""
    var name: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast assumes the host activity is MainActivity; any other host throws a
        // ClassCastException here.
        mActivity = context as MainActivity
        if (arguments != null) {
            code = requireArguments().getString("coin_code")
            name = requireArguments().getString("coin_name")
        }
        // If there is no support action bar, the title is simply left unchanged.
        val actionbar = (requireActivity() as AppCompatActivity).supportActionBar
        if (actionbar != null)
            actionbar.title = name
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        viewModel =
                ViewModelProvider(this)[ChartsViewModel::class.java]
        return inflater.inflate(R.layout.fragment_charts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    private fun initViews() {
        // Each request carries an index from 1 to 4. That index lines up with the numbered
        // LiveData observed below and with the chart and range label each one feeds.
        viewModel.getCryptoHistory(Constant.CRYPTO_HISTORY_URL_1 + code, 1)
        viewModel.getCryptoHistory(Constant.CRYPTO_HISTORY_URL_2 + code, 2)
        viewModel.getCryptoHistory(Constant.CRYPTO_HISTORY_URL_3 + code, 3)
        viewModel.getCryptoHistory(Constant.CRYPTO_HISTORY_URL_4 + code, 4)
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so
        // requireView() is only reached while a view exists. A null result is skipped and leaves
        // its chart as it was.
        viewModel.cryptoLiveData1.observe(viewLifecycleOwner) { cryptoHistoryModel: CryptoHistoryModel? ->
            if (cryptoHistoryModel != null) {
                setChart(cryptoHistoryModel, requireView().findViewById(R.id.chart1), getString(R.string.s_1_hour))
            }
        }
        viewModel.cryptoLiveData2.observe(viewLifecycleOwner) { cryptoHistoryModel: CryptoHistoryModel? ->
            if (cryptoHistoryModel != null) {
                setChart(cryptoHistoryModel, requireView().findViewById(R.id.chart2), getString(R.string.s_24_hour))
            }
        }
        viewModel.cryptoLiveData3.observe(viewLifecycleOwner) { cryptoHistoryModel: CryptoHistoryModel? ->
            if (cryptoHistoryModel != null) {
                setChart(cryptoHistoryModel, requireView().findViewById(R.id.chart3), getString(R.string.s_1_month))
            }
        }
        viewModel.cryptoLiveData4.observe(viewLifecycleOwner) { cryptoHistoryModel: CryptoHistoryModel? ->
            if (cryptoHistoryModel != null) {
                setChart(cryptoHistoryModel, requireView().findViewById(R.id.chart4), getString(R.string.s_1_year))
            }
        }
    }

    private fun setChart(rates: CryptoHistoryModel, chart: LineChart, title: String) {

        // With no data the method returns early, so the chart keeps whatever it showed before.
        if (rates.data == null) return
        try {
            val yValues: MutableList<Entry> = ArrayList()
            // A point missing either high or time is dropped instead of throwing. For example,
            // time 3600 with high 42.5 becomes Entry(3600f, 42.5f), with time on x and the high
            // price on y.
            rates.data?.forEach { dataModel ->
                val entry: Entry? = dataModel.high?.toFloat()?.let {
                    dataModel.time?.toFloat()?.let { time ->
                        Entry(
                                time, it)
                    }
                }
                if (entry != null) {
                    yValues.add(entry)
                }
            }
            // Tapping a point highlights it, drawing only the vertical indicator configured below.
            // Tapping empty space clears the highlight.
            chart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
                override fun onValueSelected(e: Entry?, h: Highlight?) {
                    chart.highlightValue(h)
                }

                override fun onNothingSelected() {
                    chart.highlightValue(null)
                }
            })
            // The title becomes the dataset label in the legend, for example the one-hour string
            // for chart1.
            val dataSet = LineDataSet(yValues, title)
            dataSet.setDrawFilled(true)
            dataSet.setDrawCircles(false)
            dataSet.setDrawValues(false)
            dataSet.setDrawHorizontalHighlightIndicator(false)
            dataSet.setDrawVerticalHighlightIndicator(true)
            dataSet.highlightLineWidth = 1f
            dataSet.isHighlightEnabled = true
            dataSet.highLightColor = ResourcesCompat.getColor(resources, R.color.colorLightBlue, null)
            dataSet.valueTextColor = ResourcesCompat.getColor(resources, R.color.black, mActivity.theme)

            // Create a data object with the data sets
            val data = LineData(dataSet)

            chart.setPinchZoom(false)
            chart.isDoubleTapToZoomEnabled = false
            chart.xAxis.isEnabled = false
            chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
            chart.xAxis.setDrawGridLines(false)
            chart.xAxis.textColor = ResourcesCompat.getColor(resources, R.color.black, mActivity.theme)
            chart.axisLeft.textColor = ResourcesCompat.getColor(resources, R.color.black, mActivity.theme)
            chart.axisRight.isEnabled = false
            chart.description.isEnabled = true
            chart.description.text = ""
            chart.description.textColor = ResourcesCompat.getColor(resources, R.color.black, mActivity.theme)

            // The chart is made visible only here, after its entries and styling are ready.
            chart.visibility = View.VISIBLE

            // Set data
            chart.data = data

            // Refresh
            chart.invalidate()
            chart.legend.textColor = ResourcesCompat.getColor(resources, R.color.black, mActivity.theme)

        } catch (e: java.lang.Exception) {
            // Any failure while building or styling one chart is only printed. The other observers
            // still draw their own charts.
            e.printStackTrace()
        }
    }


}
