/*
 * Robolectric tests of the Exchangers tab: the office list, name search, the two-step sort sheet,
 * pull-to-refresh and the office detail screen with its web, call and share actions. Each test
 * stores a country in TinyDB before launch, so the app loads that country's offices, then selects
 * the tab and waits for office rows. Lists are measured and laid out by hand before their children
 * are read, since a RecyclerView creates child views only during layout. choose works through
 * whichever sort sheet is open at the moment, so the direction and the currency are picked one
 * after the other.
 */
package kz.ab.exchangerateuniversal

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kz.ab.exchangerateuniversal.ui.exchangers.DetailExchangersFragment
import kz.ab.exchangerateuniversal.ui.exchangers.ExchangersSortDialogFragment
import kz.ab.exchangerateuniversal.utils.Constant
import kz.ab.exchangerateuniversal.utils.TinyDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExchangersTest {
    /**
     * The screen on show is the first child of the navigation host, the primary navigation
     * fragment.
     */
    private fun current(a: MainActivity): Fragment =
        a.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments.first()

    /** Starts the app in [country] and opens the Exchangers tab; returns the activity and its list. */
    private fun openExchangers(country: String = "RUB"): Pair<MainActivity, RecyclerView> {
        // The country is written before launch, so the app starts with that country's offices.
        TinyDB(RuntimeEnvironment.getApplication()).putString("current_country", country)
        val a = launch().get()
        a.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_exchangers
        waitUntil { a.findViewById<RecyclerView>(R.id.rvExchangers)?.let { offices(it).isNotEmpty() } == true }
        return a to a.findViewById(R.id.rvExchangers)
    }

    /** Office names in list order (ad rows have no tvName). */
    private fun offices(rv: RecyclerView): List<String> {
        // A 20000 px height gives every office a child view, and mapNotNull drops the ad rows.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 20000)
        return (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<TextView>(R.id.tvName)?.text?.toString() }
    }

    /** Chooses [text] in the sort sheet open under [f]. */
    private fun choose(f: Fragment, text: String) {
        lateinit var row: View
        waitUntil {
            // The newest sheet that is not being removed is used, so a sheet still closing from
            // the previous choice is skipped.
            val sheet = f.childFragmentManager.fragments.filterIsInstance<ExchangersSortDialogFragment>()
                .lastOrNull { !it.isRemoving } ?: return@waitUntil false
            val list = sheet.view?.findViewById<RecyclerView>(R.id.list) ?: return@waitUntil false
            // Lays out the sheet's list so its rows exist before they are searched.
            list.measure(0, 0); list.layout(0, 0, 1080, 5000)
            val hit = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.text).text == text }
            // The lambda returns true only once the row has been found, and then keeps the row's
            // text view, which is clicked rather than the row itself.
            hit?.let { row = it.findViewById(R.id.text) } != null
        }
        row.performClick()
        // Runs pending main-thread work, so the choice takes effect before the test continues.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun listShowsTheOfficesWithTheirRatesAndRefreshClearsTheSearch() {
        val (a, rv) = openExchangers()
        assertEquals(listOf("Tverskoy Obmen", "Neva Valuta", "Arbat Exchange"), offices(rv))
        val shown = texts(rv)
        // Prices show two decimals and the ruble sign.
        assertTrue(shown.toString(), shown.containsAll(listOf("USD", "90.94 ₽", "91.70 ₽", "GBP", "117.13 ₽")))
        val search = a.findViewById<TextView>(R.id.etSearch)
        // Search ignores case: "neva" finds Neva Valuta.
        search.text = "neva"
        assertEquals(listOf("Neva Valuta"), offices(rv))
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipeExchangersRefreshLayout)
        // mListener is private, so it is read by reflection, and onRefresh is called directly, as
        // a pull would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Waits until all three offices are back and the spinner has stopped.
        waitUntil { offices(rv).size == 3 && !swipe.isRefreshing }
        assertEquals("", search.text.toString())
        // The reloaded offices are searched without the one that has no currencies.
        search.text = "v"
        // "v" matches Tverskoy Obmen and Neva Valuta, but not Arbat Exchange.
        assertEquals(listOf("Tverskoy Obmen", "Neva Valuta"), offices(rv))
    }

    @Test
    fun searchMenuShowsThePanelFiltersByNameAndHidesIt() {
        val (a, rv) = openExchangers()
        val panel = a.findViewById<View>(R.id.viewTopFilter)
        assertEquals(View.GONE, panel.visibility)
        shadowOf(a).clickMenuItem(R.id.action_search)
        assertEquals(View.VISIBLE, panel.visibility)
        val search = a.findViewById<TextView>(R.id.etSearch)
        search.text = "EX"
        // "EX" matches Arbat Exchange only, ignoring case.
        assertEquals(listOf("Arbat Exchange"), offices(rv))
        val imm = a.getSystemService(InputMethodManager::class.java)
        search.requestFocus(); shadowOf(a).setCurrentFocus(search) // Robolectric keeps its own current focus
        imm.showSoftInput(search, 0)
        shadowOf(a).clickMenuItem(R.id.action_search)
        assertEquals(View.GONE, panel.visibility)
        // A second tap on search hides the panel and also closes the soft keyboard.
        assertFalse(shadowOf(imm).isSoftInputVisible)
    }

    @Test
    fun sortMenuKeepsTheOfficesWithTheCurrencyInBestRateOrder() {
        val (a, rv) = openExchangers("UZS")
        shadowOf(a).clickMenuItem(R.id.action_sort)
        // The sort sheet is used twice in a row: first the direction, then the currency.
        choose(current(a), "Profitable to buy")
        choose(current(a), "British Pound")
        // Only two offices trade GBP; the lower sell ("16 021.08" < "16 092.09") comes first.
        assertEquals(listOf("Registan Valyuta", "Chorsu Exchange"), offices(rv))
        // A sort by another currency starts from every office again; one with no sell price for
        // it goes last.
        a.exchangers.first { it.name == "Amir Obmen" }.currency!!.first { it.code == "USD" }.sell = ""
        shadowOf(a).clickMenuItem(R.id.action_sort)
        choose(current(a), "Profitable to buy")
        choose(current(a), "US Dollar")
        // Amir Obmen, whose USD sell price is now empty, goes last, even though it has the lowest
        // USD sell in the sort test below.
        assertEquals(listOf("Registan Valyuta", "Chorsu Exchange", "Amir Obmen"), offices(rv))
    }

    @Test
    fun tapOnAnOfficeOpensItsDetailWithWebCallAndShare() {
        val (a, rv) = openExchangers()
        rv.getChildAt(0).performClick()
        waitUntil { current(a) is DetailExchangersFragment }
        val detail = current(a).requireView()
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // The office's update time is parsed as UTC and must appear in the device's default zone
        // as dd.MM.yyyy, HH:mm.
        val date = SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault()).format(iso.parse("2026-12-15T03:07:00")!!)
        val rows = detail.findViewById<RecyclerView>(R.id.rvDetailExchanger)
        // Waits for the office's four currency rows.
        waitUntil { rows.adapter?.itemCount ?: 0 >= 4 }
        rows.measure(0, 0); rows.layout(0, 0, 1080, 5000)
        val shown = texts(detail)
        assertTrue(shown.toString(), shown.containsAll(listOf("Tverskoy Obmen", date, "CNY", "12.70 ₽", "116.78 ₽")))

        val sa = shadowOf(a)
        sa.clickMenuItem(R.id.action_web)
        assertEquals("https://www.tverskoy-obmen.example", sa.nextStartedActivity.dataString)

        sa.clickMenuItem(R.id.action_call)
        // Without CALL_PHONE, the call action must not dial. Instead it must ask for that
        // permission.
        assertTrue(sa.nextStartedActivity.action != Intent.ACTION_CALL)
        assertEquals(Manifest.permission.CALL_PHONE, sa.lastRequestedPermission.requestedPermissions[0])
        shadowOf(a.application).grantPermissions(Manifest.permission.CALL_PHONE)
        sa.clickMenuItem(R.id.action_call)
        val call = sa.nextStartedActivity
        // Once the permission is granted, the same action dials the office's number.
        assertEquals(Intent.ACTION_CALL to "tel:+7 495 372 73 70", call.action to call.data.toString())

        sa.clickMenuItem(R.id.action_share)
        val text = sa.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        // One line per currency, with its two prices, lower first, then a blank line and the share
        // link.
        assertEquals(
            "Tverskoy Obmen:\nUSD: 90.94 ₽ - 91.70 ₽\nEUR: 98.82 ₽ - 99.52 ₽\nCNY: 12.70 ₽ - 12.79 ₽\n" +
                "GBP: 115.30 ₽ - 116.78 ₽\n\n" + Constant.shareUrl + a.packageName, text
        )
        assertEquals(PackageManager.PERMISSION_GRANTED, a.checkSelfPermission(Manifest.permission.CALL_PHONE))
    }

    @Test
    fun sortRulesFilterByCurrencyAndOrderBySellUpOrBuyDown() {
        val (a, rv) = openExchangers("UZS")
        // The office without currencies is left out of the list.
        assertEquals(listOf("Chorsu Exchange", "Registan Valyuta", "Amir Obmen"), offices(rv))
        // Profitable sell: highest buy first, "12 555.51" > "12 473.36" > "12 469.10".
        shadowOf(a).clickMenuItem(R.id.action_sort)
        choose(current(a), "Profitable to sell")
        choose(current(a), "US Dollar")
        // Sorting by sell direction puts the highest USD buy first.
        assertEquals(listOf("Registan Valyuta", "Amir Obmen", "Chorsu Exchange"), offices(rv))
        // Profitable buy: lowest sell first, "12 598.79" < "12 622.28" < "12 662.71".
        shadowOf(a).clickMenuItem(R.id.action_sort)
        choose(current(a), "Profitable to buy")
        choose(current(a), "US Dollar")
        // Sorting by buy direction puts the lowest USD sell first.
        assertEquals(listOf("Amir Obmen", "Registan Valyuta", "Chorsu Exchange"), offices(rv))
        // A name filter after a sort searches the sorted offices, any case.
        shadowOf(a).clickMenuItem(R.id.action_search)
        a.findViewById<TextView>(R.id.etSearch).text = "oBm"
        // "oBm" matches only Amir Obmen, ignoring case. Chorsu Exchange and Registan Valyuta
        // contain no "obm".
        assertEquals(listOf("Amir Obmen"), offices(rv))
    }
}
