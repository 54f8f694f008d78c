/*
 * Robolectric tests of the screens reached from the Other menu and the Resources tab: all
 * currencies, the trading chart, crypto and its charts, KASE, and the archive, plus the archive
 * parsers of each country. OtherNav drives the app as a user does, by clicking tabs and menu rows
 * and waiting on the nav controller's current destination, and it reads lists by laying them out
 * until every adapter item is a child view. Expected values come from the stub server's JSON files
 * under stubs/server/data, so assertions follow the stub data rather than fixed numbers.
 * Pull-to-refresh is simulated by calling the swipe layout's listener through reflection, and a
 * test then waits for a new adapter to show that the list was rebuilt.
 */
package kz.ab.exchangerateuniversal

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.RuntimeEnvironment
import com.github.mikephil.charting.charts.LineChart
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kz.ab.exchangerateuniversal.model.ExchangerateModel
import kz.ab.exchangerateuniversal.model.cryptohistory.CryptoHistoryModel
import kz.ab.exchangerateuniversal.network.Apifactory
import kz.ab.exchangerateuniversal.ui.archive.ArchiveFragment
import kz.ab.exchangerateuniversal.ui.archive.ArchiveViewModel
import kz.ab.exchangerateuniversal.ui.crypto.ChartsViewModel
import kz.ab.exchangerateuniversal.utils.Constant
import kz.ab.exchangerateuniversal.utils.TinyDB
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Moving through the app as a user does; shared by this project's screen tests. */
internal object OtherNav {
    /**
     * The nav controller behind the nav host in MainActivity; helpers compare its current
     * destination with tab and screen ids.
     */
    fun nav(a: MainActivity) = a.findNavController(R.id.nav_host_fragment)

    /** The fragment shown by the nav host, once it is [T]. */
    inline fun <reified T : Fragment> shown(a: MainActivity): T {
        // Set inside the wait so the last fragment seen can be returned once the condition holds.
        var f: Fragment? = null
        waitUntil {
            // The nav host's primary navigation fragment is the one on screen; null while the host
            // or its child manager is not ready.
            f = a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
                ?.childFragmentManager?.primaryNavigationFragment
            // Waiting for the view as well makes findViewById calls on the activity find the new
            // screen's views afterwards.
            f is T && f!!.view != null
        }
        return f as T
    }

    /**
     * Clicks the bottom navigation item and waits until the destination id equals the item id, so
     * each tab item id must also be its destination id.
     */
    fun tab(a: MainActivity, id: Int) {
        a.findViewById<View>(id).performClick()
        waitUntil { nav(a).currentDestination?.id == id }
    }

    /** The rows of the Other menu: label to row view. */
    fun otherRows(a: MainActivity): Map<String, View> {
        // Switches to the Other tab only when it is not already shown, so calling again from a
        // pushed screen goes back there.
        if (nav(a).currentDestination?.id != R.id.navigation_other) tab(a, R.id.navigation_other)
        var found: RecyclerView? = null
        // Waits until every adapter item is a laid-out child, so the returned map covers all menu
        // rows, not only the ones bound so far.
        waitUntil { val rv = a.findViewById<RecyclerView>(R.id.rvMenu); found = rv; rv != null && rv.childCount > 0 && rv.childCount == rv.adapter!!.itemCount }
        val rv = found!!
        // Keyed by the row label; two rows with the same label would leave only the last one in
        // the map.
        return (0 until rv.childCount).map { rv.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.txtField).text.toString() }
    }

    /**
     * getValue fails the test at once if no row has the label, for example the KASE row when the
     * country is not KZT.
     */
    fun openRow(a: MainActivity, label: String, destination: Int) {
        otherRows(a).getValue(label).performClick()
        waitUntil { nav(a).currentDestination?.id == destination }
    }

    /** The list's rows once it has [min], all laid out, each as its shown texts. */
    fun rows(rv: RecyclerView, min: Int = 1): List<List<String>> {
        waitUntil {
            // Measure specs of 0 are UNSPECIFIED, so the list measures to the full height of its
            // rows, and laying it out at that height attaches every item as a child.
            rv.measure(0, 0); rv.layout(0, 0, 1080, rv.measuredHeight)
            (rv.adapter?.itemCount ?: 0) >= min && rv.childCount == rv.adapter!!.itemCount
        }
        // Each row becomes the list of texts shown in it, in view order.
        return (0 until rv.childCount).map { texts(rv.getChildAt(it)) }
    }

    /** A pull on the swipe layout: its refresh listener runs. */
    fun pull(swipe: SwipeRefreshLayout) {
        // The listener field is private in SwipeRefreshLayout, so it is read by reflection and
        // called directly without a drag gesture or the spinner's animation.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * The item comes from the toolbar's menu, which the current fragment fills; !! fails the test
     * if the id is absent.
     */
    fun menuItem(a: MainActivity, id: Int) =
        a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)!!

    /**
     * The path is relative to the test's working directory, where the stub server's data files
     * sit.
     */
    fun data(path: String): JSONArray = JSONArray(File("stubs/server/data/$path").readText())

    /**
     * Only the "currencies" array of the archive file is returned, which holds the rows the screen
     * is expected to parse.
     */
    fun archive(country: String): JSONArray =
        JSONObject(File("stubs/server/data/archive/$country.json").readText()).getJSONArray("currencies")

    /**
     * Written straight into the store under "current_country", so it must be called before
     * launch() for the activity to pick it up.
     */
    fun saveCountry(code: String) =
        TinyDB(RuntimeEnvironment.getApplication()).putString("current_country", code)
}

@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {
    /**
     * Resolves string ids through the activity so the expected labels follow the same locale as
     * the screen.
     */
    private fun labels(a: MainActivity, vararg ids: Int) = ids.map { a.getString(it) }

    @Test
    fun otherMenuListsTheCountrysRowsWithIconsAndEachOpensItsScreen() {
        val a = launch().get()
        val rows = OtherNav.otherRows(a)
        // The order of the keys is the menu's row order, since associateBy keeps the order of
        // first insertion.
        assertEquals(labels(a, R.string.s_all_currencies, R.string.s_trading_chart, R.string.s_cryptocurrency,
            R.string.s_valute_archive, R.string.s_settings), rows.keys.toList())
        val targets = listOf(R.id.allCurrenciesFragment, R.id.tradingChartFragment, R.id.cryptoFragment,
            R.id.archiveFragment, R.id.settingsFragment)
        // Each label is looked up again after popping back, because going back rebuilds the menu
        // rows.
        rows.keys.toList().forEachIndexed { i, label ->
            assertNotNull(label, OtherNav.otherRows(a).getValue(label).findViewById<ImageView>(R.id.imgMenu).drawable)
            OtherNav.openRow(a, label, targets[i])
            OtherNav.nav(a).popBackStack()
        }
    }

    @Test
    fun allCurrenciesShowsEveryRateWithNameAndSymbolAndReloadsOnPull() {
        val a = launch().get()
        OtherNav.openRow(a, a.getString(R.string.s_all_currencies), R.id.allCurrenciesFragment)
        val rv = a.findViewById<RecyclerView>(R.id.rvAllCurrencies)
        val rows = OtherNav.rows(rv)
        val rates = OtherNav.data("api/NB/RUB.json")
        assertEquals(rates.length(), rv.adapter!!.itemCount - 1) // and the ad at 8
        // The first row shows code, name, and the first stub rate with the rouble sign.
        assertEquals(listOf("USD", a.names!!["USD"], "${rates.getJSONObject(0).getString("value")} ₽"), rows[0])
        val before = rv.adapter
        OtherNav.pull(a.findViewById(R.id.swipeAllCurrenciesRefreshLayout))
        // A pull replaces the adapter, so a new instance shows the list was rebuilt.
        waitUntil { rv.adapter !== before }
    }

    @Test
    fun tradingChartLoadsTheUsdPairAndChangeReloadsWithTheChosenCode() {
        val a = launch().get()
        waitUntil { a.names != null } // the picker names codes as Home's list has set them
        OtherNav.openRow(a, a.getString(R.string.s_trading_chart), R.id.tradingChartFragment)
        val f = OtherNav.shown<Fragment>(a)
        val web = a.findViewById<WebView>(R.id.wvTradingChart)
        // The default country is RUB and the chart opens on the USD pair, hence USDRUB in the
        // widget URL.
        assertTrue(shadowOf(web).lastLoadedUrl.contains("symbol=FX_IDC:USDRUB&"))
        waitUntil { OtherNav.menuItem(a, R.id.action_change).isVisible } // once the flag has loaded
        f.onOptionsItemSelected(OtherNav.menuItem(a, R.id.action_change))
        var dialog: DialogFragment? = null
        // The picker is found by its "dialog" tag in the chart fragment's child manager, and is
        // used only once its view exists.
        waitUntil { dialog = f.childFragmentManager.findFragmentByTag("dialog") as DialogFragment?; dialog?.view != null }
        val list = dialog!!.requireView().findViewById<RecyclerView>(R.id.list)
        // Each picker row has one text, the currency's name, taken from the names Home's list set.
        val names = OtherNav.rows(list).map { it.single() }
        assertEquals(listOf("USD", "EUR", "GBP", "CNY", "JPY", "CHF", "AUD", "CAD", "BRL", "MYR", "PLN", "SEK", "SGD")
            .map { a.names!![it] }, names)
        // Row 1 is EUR in the 13 codes above, so the chart reloads with EURRUB.
        list.getChildAt(1).findViewById<View>(R.id.text).performClick()
        waitUntil { shadowOf(web).lastLoadedUrl.contains("symbol=FX_IDC:EURRUB&") }
        OtherNav.pull(a.findViewById(R.id.swipeTradingChartRefreshLayout))
        // A pull reloads the chart with the chosen code rather than going back to USD.
        assertTrue(shadowOf(web).lastLoadedUrl.contains("symbol=FX_IDC:EURRUB&"))
    }

    @Test
    fun cryptoListsTheCoinsWithColouredChangeAndATapOpensTheCoinsCharts() {
        val a = launch().get()
        OtherNav.openRow(a, a.getString(R.string.s_cryptocurrency), R.id.cryptoFragment)
        val rv = a.findViewById<RecyclerView>(R.id.rvCrypto)
        val coins = OtherNav.data("api/resources/cryptocurrency.json")
        // Waiting for as many rows as the stub has coins makes sure the whole list is bound.
        OtherNav.rows(rv, coins.length())
        for (i in 0 until 8) { // the ad sits at 8
            val coin = coins.getJSONObject(i)
            val row = rv.getChildAt(i)
            assertEquals("${coin.getString("value")} $", row.findViewById<TextView>(R.id.txtValue).text.toString())
            // A change that starts with "-" gets one colour and any other change the second.
            val colour = if (coin.getString("change").startsWith("-")) "#C13838" else "#38C17F"
            assertEquals(Color.parseColor(colour), row.findViewById<TextView>(R.id.txtChange).currentTextColor)
        }
        val before = rv.adapter
        OtherNav.pull(a.findViewById(R.id.swipeCryptoRefreshLayout))
        // After the pull, the test waits for the new adapter's rows before tapping one.
        waitUntil { rv.adapter !== before && rv.childCount > 0 }
        rv.getChildAt(1).performClick()
        waitUntil { OtherNav.nav(a).currentDestination?.id == R.id.chartsFragment }
        // Row 1 of the stub coins is Ethereum, and its name becomes the action bar title on the
        // charts screen.
        assertEquals("Ethereum", a.supportActionBar!!.title)
    }

    /**
     * Opens the charts of the first coin, BTC, and returns the charts fragment once its view is
     * ready.
     */
    private fun openCharts(a: MainActivity): Fragment {
        OtherNav.openRow(a, a.getString(R.string.s_cryptocurrency), R.id.cryptoFragment)
        val rv = a.findViewById<RecyclerView>(R.id.rvCrypto)
        OtherNav.rows(rv)
        rv.getChildAt(0).performClick()
        return OtherNav.shown(a)
    }

    /**
     * Null until a chart has data; otherwise the (x, y) pairs of its first data set.
     */
    private fun entries(a: MainActivity, chart: Int) =
        a.findViewById<LineChart>(chart).data?.getDataSetByIndex(0)?.values?.map { it.x to it.y }

    @Test
    fun chartsGetOneEntryOfTimeAndHighPerPointOfEachPeriod() {
        val a = launch().get()
        openCharts(a)
        val charts = listOf(R.id.chart1, R.id.chart2, R.id.chart3, R.id.chart4)
        // All four charts must have data before any is compared.
        waitUntil { charts.all { entries(a, it) != null } }
        val urls = listOf(Constant.CRYPTO_HISTORY_URL_1, Constant.CRYPTO_HISTORY_URL_2,
            Constant.CRYPTO_HISTORY_URL_3, Constant.CRYPTO_HISTORY_URL_4)
        charts.forEachIndexed { i, chart ->
            val points = runBlocking { Apifactory.api.getCryptoHistory(urls[i] + "BTC") }.data!!
                .map { it.time!!.toFloat() to it.high!!.toFloat() }
            val shown = entries(a, chart)!!
            // Asked again now: a window that moved on meanwhile is one point further.
            assertTrue(shown == points || shown.drop(1) == points.dropLast(1))
        }
        // Each period has its own point count: 61, 25, 31 and 366.
        assertEquals(listOf(61, 25, 31, 366), charts.map { entries(a, it)!!.size })
    }

    @Test
    fun resourcesShowValuesChangeColoursAndIconsAndShareTheList() {
        val a = launch().get()
        OtherNav.tab(a, R.id.navigation_resources)
        val rv = a.findViewById<RecyclerView>(R.id.rvResources)
        val items = OtherNav.data("api/resources/resources.json")
        OtherNav.rows(rv, items.length())
        // The first character of change picks the icon: down for '-', up for '+', and the
        // checkmark for '0'.
        val icons = mapOf('-' to R.drawable.ic_down, '+' to R.drawable.ic_up, '0' to R.drawable.ic_checkmark)
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val row = rv.getChildAt(i)
            assertEquals("${item.getString("value")} $", row.findViewById<TextView>(R.id.txtValue).text.toString())
            // A row with an empty change has neither colour nor icon to check, so it is skipped.
            val first = item.getString("change").firstOrNull() ?: continue
            val colour = if (first == '-') "#C13838" else "#38C17F"
            assertEquals(Color.parseColor(colour), row.findViewById<TextView>(R.id.txtChange).currentTextColor)
            // createdFromResId identifies which drawable resource the row's icon was loaded from.
            assertEquals(icons[first], shadowOf(row.findViewById<ImageView>(R.id.imgIndex).drawable).createdFromResId)
        }
        // A row that showed the tinted checkmark shows an untinted arrow once reused.
        @Suppress("UNCHECKED_CAST") val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // A fresh holder of view type 0 is bound first at 5 and then at 1, just as a recycled row
        // is.
        val reused = adapter.onCreateViewHolder(rv, 0)
        adapter.onBindViewHolder(reused, 5)
        adapter.onBindViewHolder(reused, 1)
        assertNull(reused.itemView.findViewById<ImageView>(R.id.imgIndex).colorFilter)
        val before = rv.adapter
        OtherNav.pull(a.findViewById(R.id.swipeResourcesRefreshLayout))
        waitUntil { rv.adapter !== before }
        OtherNav.shown<Fragment>(a).onOptionsItemSelected(OtherNav.menuItem(a, R.id.action_share))
        // Sharing starts a chooser, and the text to share sits in the Intent under EXTRA_INTENT.
        val shared = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val lines = (0 until items.length()).joinToString("") {
            items.getJSONObject(it).let { r -> "${r.getString("name")} - ${r.getString("value")} $\n" }
        }
        // The shared text is the Resources title, one "name - value $" line per item, a blank
        // line, then the share URL followed by the package name.
        assertEquals("${a.getString(R.string.s_resources)}\n$lines\n${Constant.shareUrl}${a.packageName}",
            shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun kaseListsTheInterbankRatesOfKzt() {
        // Set before launch so the Other menu is built for KZT and shows the KASE row.
        OtherNav.saveCountry("KZT")
        val a = launch().get()
        OtherNav.openRow(a, "KASE", R.id.kaseFragment)
        val ib = OtherNav.data("api/IB/KZT.json")
        val rows = OtherNav.rows(a.findViewById(R.id.rvKase), ib.length())
        assertEquals((0 until ib.length()).map { ib.getJSONObject(it).getString("code") }, rows.map { it[0] })
        // Column 0 is the code and column 2 the value with the tenge sign.
        assertEquals("${ib.getJSONObject(0).getString("value")} ₸", rows[0][2])
    }

    @Test
    fun archiveShowsTodayThenThePickedDateAndPullReloadsThatDate() {
        val a = launch().get()
        OtherNav.openRow(a, a.getString(R.string.s_valute_archive), R.id.archiveFragment)
        val f = OtherNav.shown<ArchiveFragment>(a)
        val rv = a.findViewById<RecyclerView>(R.id.rvArchive)
        OtherNav.rows(rv)
        // The archive opens on today's date written as dd.MM.yyyy.
        assertEquals(SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Calendar.getInstance().time), f.mDate)
        assertEquals(OtherNav.archive("RUB").length(), f.exchangeRates.size)
        val today = f.exchangeRates.map { it.value }
        f.onOptionsItemSelected(OtherNav.menuItem(a, R.id.action_date))
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The picker's maximum date is now, so no future day can be chosen; a minute of slack
        // covers the time the test takes.
        assertTrue(System.currentTimeMillis() - picker.datePicker.maxDate in 0..60000)
        // Calendar months count from 0, so 2 is March and the date is shown as 05.03.2024.
        picker.updateDate(2024, 2, 5)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for the date and for values different from today's, so the load for the new day
        // has finished.
        waitUntil { f.mDate == "05.03.2024" && f.exchangeRates.map { it.value } != today }
        val picked = f.exchangeRates
        val before = rv.adapter
        OtherNav.pull(a.findViewById(R.id.swipeRefreshLayout))
        waitUntil { rv.adapter !== before }
        // A pull reloads the picked day, not today, so the values stay the same.
        assertEquals(picked.map { it.value }, f.exchangeRates.map { it.value })
    }

    /**
     * The order matches the date lists of eachCountryWritesTheArchiveDateAsItsServiceReadsIt.
     */
    private val countries = listOf("AZN", "BYN", "KZT", "MDL", "RUB", "TJS", "UAH", "UZS")
    /**
     * Months count from 0, so this is 5 March 2024.
     */
    private val day = GregorianCalendar(2024, 2, 5).time

    /** The archive URL of [country] for 5 March 2024, made as the Archive screen makes it. */
    private fun archiveUrl(country: String) = Constant.getArchiveUrl(country) +
        SimpleDateFormat(Constant.getArchiveDateFormat(country), Locale.getDefault()).format(day) +
        Constant.getArchivePostUrl(country)

    /**
     * The RUB service answers in windows-1251 and the others in UTF-8, so the body is decoded with
     * the matching charset before it is searched.
     */
    private fun answer(country: String) = runBlocking { Apifactory.api.getArchive(archiveUrl(country)) }
        .bytes().toString(if (country == "RUB") charset("windows-1251") else Charsets.UTF_8)

    @Test
    fun eachArchiveServicesAnswerIsParsedIntoCodeValueAndAmount() {
        launch()
        for (country in countries) {
            // A new view model for each country keeps one country's rates out of the next
            // country's check.
            val vm = ArchiveViewModel()
            vm.getArchiveRates(archiveUrl(country), country)
            var rates: List<ExchangerateModel>? = null
            waitUntil { rates = vm.getRatesLiveData().value; rates != null }
            val raw = answer(country)
            // AZN's metals (nominal "1 t.u.") and KZT's root title are not rates.
            val expected = OtherNav.archive(country).let { c -> (0 until c.length()).map { c.getJSONObject(it) } }
            assertEquals(country, expected.map { it.getString("code") }, rates!!.map { it.code })
            // UAH rows always carry the amount "1"; every other country uses the file's nominal.
            assertEquals(country, expected.map { if (country == "UAH") "1" else it.getInt("nominal").toString() },
                rates!!.map { it.amount })
            rates!!.forEach {
                // The RUB service writes decimals with a comma, so the parsed value is turned back
                // before it is searched for.
                val written = if (country == "RUB") it.value!!.replace('.', ',') else it.value
                // Each parsed value must appear whole between two tags in the raw answer.
                assertTrue("$country ${it.code} ${it.value}", raw.contains(">$written<"))
            }
        }
    }

    @Test
    fun eachCountryWritesTheArchiveDateAsItsServiceReadsIt() {
        launch()
        // The expected date per country, in the order of countries: BYN writes month first, TJS
        // and UZS write year-month-day, UAH writes yyyyMMdd.
        val written = listOf("05.03.2024", "03.05.2024", "05.03.2024", "05.03.2024", "05.03.2024",
            "2024-03-05", "20240305", "2024-03-05")
        // BYN and TJS answer with their own date attribute; the other countries echo 05.03.2024.
        val answered = mapOf("BYN" to "Date=\"03/05/2024\"", "TJS" to "Date=\"2024-03-05\"")
        countries.forEachIndexed { i, country ->
            assertTrue(country, archiveUrl(country).contains(written[i]))
            assertTrue(country, answer(country).contains(answered[country] ?: "05.03.2024"))
        }
        // GEL has no archive service, so there is no URL for it.
        assertNull(Constant.getArchiveUrl("GEL"))
    }

    @Test
    fun chartPointsMissingTimeOrHighAreDropped() {
        val a = launch().get()
        val charts = openCharts(a)
        val vm = ViewModelProvider(charts)[ChartsViewModel::class.java]
        // Builds points with a time and a high, either of which may be null.
        val point = { t: Long?, h: Double? -> CryptoHistoryModel.Data(t, h) }
        vm.cryptoLiveData1.value = CryptoHistoryModel(listOf(point(60, 1.5), point(null, 2.0), point(180, null), point(240, 3.0)))
        // Of the four points, the one without a time and the one without a high are dropped,
        // leaving 60 and 240.
        waitUntil { entries(a, R.id.chart1) == listOf(60f to 1.5f, 240f to 3f) }
    }
}
