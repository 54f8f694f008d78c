/*
 * Robolectric tests of the Home screen and of the Constant and TinyDB helpers behind it. Each UI
 * test launches MainActivity, waits for the rates list to fill, and compares rows as space-joined
 * texts. The top-level helpers lay a RecyclerView out at a fixed tall size so every row is bound
 * before it is read. State is shared through the application's TinyDB store, so anything a test
 * writes before launch() shapes what the activity loads. Tests that point the
 * "exchangerate.server" system property elsewhere put the stub's URL back in a finally block so
 * later tests reach the stub again.
 */
package kz.ab.exchangerateuniversal

import android.content.ContextWrapper
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.net.ServerSocket
import java.util.Locale
import kz.ab.exchangerateuniversal.ui.home.HomeFavoriteFragment
import kz.ab.exchangerateuniversal.ui.home.HomeFragment
import kz.ab.exchangerateuniversal.ui.other.OtherFragment
import kz.ab.exchangerateuniversal.utils.Constant
import kz.ab.exchangerateuniversal.utils.JsonReader
import kz.ab.exchangerateuniversal.utils.TinyDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The fragment the nav host shows now. */
fun MainActivity.screen(): Fragment =
    supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments[0]

/** Lays [rv] out tall enough to bind every row, then returns the row at [pos]. */
fun rowView(rv: RecyclerView, pos: Int): View {
    // Both specs are EXACTLY, with a 40000 px height, so the list binds rows far past one screen
    // and findViewHolderForAdapterPosition can return holders for late positions.
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY))
    // The layout pass is what attaches the holders; a measure alone leaves them unbound, and the
    // lookup below would return null.
    rv.layout(0, 0, 1080, 40000)
    // The !! fails the test if pos is past the rows that fit in 40000 px or past the adapter's
    // count.
    return rv.findViewHolderForAdapterPosition(pos)!!.itemView
}

/** All texts of the rows of [rv], each row's texts joined by spaces. */
fun rowTexts(rv: RecyclerView): List<String> =
    (0 until rv.adapter!!.itemCount).map { texts(rowView(rv, it)).joinToString(" ") }

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * A getter, so each use builds a new TinyDB on the application context; all of them read and
     * write the same stored values.
     */
    private val db get() = TinyDB(RuntimeEnvironment.getApplication())

    /**
     * Waits until the list has at least one row, then returns every row's text; tests call it
     * mostly to be sure the first load has finished.
     */
    private fun homeRows(activity: MainActivity): List<String> {
        val rv = activity.findViewById<RecyclerView>(R.id.rvRates)
        // An adapter that is not set yet counts as 0 rows, so the wait goes on instead of failing
        // on null.
        waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        return rowTexts(rv)
    }

    @Test
    fun homeListShowsTheFavouriteRatesOfTheCountry() {
        val activity = launch().get()
        val rvRates = activity.findViewById<RecyclerView>(R.id.rvRates)
        waitUntil { (rvRates.adapter?.itemCount ?: 0) > 0 }
        // Reads the texts of the whole list view rather than of single rows, so the header and the
        // codes can be matched in one call.
        val shown = texts(rvRates)
        assertTrue(shown.toString(), shown.containsAll(listOf("Exchange rates", "USD", "EUR")))
    }

    @Test
    fun firstLaunchSavesTheDefaultsAndTheNextKeepsThem() {
        val activity = launch().get()
        homeRows(activity)
        // On a first launch with an empty store the country falls back to RUB in this test
        // package, as getDefaultCountry shows in theDefaultCountryFollowsThePackage.
        assertEquals("RUB", db.getString(Constant.CURRENT_COUNTRY))
        assertEquals("RUB", activity.currentCountry)
        assertTrue(db.getBoolean(Constant.SAVED_PUSH_STATUS))
        assertEquals(Locale.getDefault().language, db.getString(Constant.CURRENT_LOCALE))
        assertEquals(JsonReader.getJsonDataFromAsset(activity, "currencies.json"),
            db.getString(Constant.CURRENCIES_DICTIONARY))
        val flag = activity.findViewById<ImageView>(R.id.imgCountry)
        // Glide keeps its request on this view tag, and its text carries the flag URL; that is how
        // the test sees which image was requested.
        assertTrue(flag.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString(),
            flag.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString().contains("/img/RUB.png"))

        // The values are changed between the two launches to show that a second start reads the
        // stored ones and does not overwrite them with the defaults.
        db.putString(Constant.CURRENT_COUNTRY, "KZT")
        Constant.savePushStatus(activity, false)
        // A one-entry dictionary: key USD with the symbol "$", so the second launch must show
        // exactly {USD=$} as its symbols.
        db.putString(Constant.CURRENCIES_DICTIONARY, "{\"dict\":{\"key\":[\"USD\"],\"dict\":[{\"string\":[\"\$\"]}]}}")
        val again = launch().get()
        homeRows(again)
        assertEquals("KZT", again.currentCountry)
        assertFalse(db.getBoolean(Constant.SAVED_PUSH_STATUS))
        assertEquals(mapOf("USD" to "$"), again.symbols)
    }

    @Test
    fun homeListShowsEachSectionsFavouritesAndRefreshes() {
        val app = RuntimeEnvironment.getApplication()
        Constant.getSavedCurrencies(app, "RUB")
        // Adds one favourite to each of four sections on top of the RUB defaults, so Home shows
        // every section.
        listOf("IB_CNY", "Neva Valuta", "BTC", "XAU").forEach { Constant.saveFavoriteCurrency(app, "RUB", it) }
        val activity = launch().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rvRates)
        // 12 rows: the header, USD, EUR, the ad at 3, then Interbank, CNY, Exchangers, Neva
        // Valuta, Cryptocurrency, BTC, Resources and XAU.
        waitUntil { rv.adapter?.itemCount == 12 }
        // Laying the list out is what creates the holder at 3, so it can be type-checked.
        rowView(rv, 3)
        assertTrue(rv.findViewHolderForAdapterPosition(3) is UnifiedNativeAdViewHolder)
        // Dropping the ad row moves every later index back by one, so "Interbank" is at 3 in shown
        // and at 4 in the list.
        val shown = rowTexts(rv).filterIndexed { i, _ -> i != 3 }
        assertEquals("Exchange rates", shown[0])
        assertEquals("USD US Dollar 91.4500 ₽", shown[1])
        assertEquals("EUR Euro 99.2942 ₽", shown[2])
        assertEquals(listOf("Interbank", "CNY Chinese Yuan 12.6654 ₽", "Exchangers"), shown.subList(3, 6))
        assertTrue(shown[6], shown[6].startsWith("Neva Valuta  USD: 90.89 / 91.98 ₽"))
        assertEquals(listOf("Cryptocurrency", "BTC Bitcoin 67240.15 $ +2.31", "Resources", "XAU Gold 2165.40 $ +12.30"),
            shown.subList(7, 11))

        Constant.removeFavoriteCurrency(app, "RUB", "EUR")
        // The lines below read the private mListener field and call onRefresh directly, as a pull
        // gesture would.
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeHomeRefreshLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Removing EUR takes one row away, so the count goes from 12 to 11 once the refresh has
        // rebuilt the list.
        waitUntil { rv.adapter?.itemCount == 11 }
        assertFalse(rowTexts(rv).any { it.startsWith("EUR") })
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun aFailedLoadLeavesTheScreenUsable() {
        // Binds a free port and closes it at once, so connections to that port are refused and the
        // load fails fast.
        val port = ServerSocket(0).use { it.localPort }
        // The stub's URL is read before the property is replaced; the finally block puts that URL
        // back.
        StubServer.url
        System.setProperty("exchangerate.server", "http://localhost:$port")
        try {
            val activity = launch().get()
            val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeHomeRefreshLayout)
            waitUntil { !swipe.isRefreshing }
            // After the failed load the list stays empty, yet the bottom navigation must still
            // switch screens.
            assertEquals(0, activity.findViewById<RecyclerView>(R.id.rvRates).adapter!!.itemCount)
            activity.findViewById<BottomNavigationView>(R.id.nav_view)
                .selectedItemId = R.id.navigation_other
            waitUntil { activity.screen() is OtherFragment }
        } finally {
            System.setProperty("exchangerate.server", StubServer.url)
        }
    }

    @Test
    fun aCountryChosenAtTheFlagIsSavedAndShown() {
        val activity = launch().get()
        homeRows(activity)
        activity.findViewById<ImageView>(R.id.imgCountry).performClick()
        val home = activity.screen() as HomeFragment
        // The country picker is a dialog fragment tagged "dialog" in HomeFragment's child manager;
        // its view exists only after it has been shown.
        waitUntil { home.childFragmentManager.findFragmentByTag("dialog")?.view != null }
        val list = home.childFragmentManager.findFragmentByTag("dialog")!!.requireView().findViewById<RecyclerView>(R.id.list)
        assertEquals(Constant.getCountries(activity).map { it.name }, rowTexts(list))
        // 12 countries are listed, and only the current one, RUB at index 1, shows its check mark.
        assertEquals(listOf(1), (0 until 12).filter {
            rowView(list, it).findViewById<View>(R.id.imgCheck).visibility == View.VISIBLE })
        // Row 0 is KZT, so Home reloads with tenge rates, for example USD at 449.80 ₸.
        rowView(list, 0).performClick()
        val rv = activity.findViewById<RecyclerView>(R.id.rvRates)
        waitUntil { rowTexts(rv).getOrNull(1) == "USD US Dollar 449.80 ₸" }
        assertEquals("KZT", db.getString(Constant.CURRENT_COUNTRY))
        assertEquals("KZT", activity.currentCountry)
    }

    @Test
    fun theFavouritesEditorAddsAndRemovesAndHomeShowsTheNewSet() {
        val activity = launch().get()
        homeRows(activity)
        shadowOf(activity).clickMenuItem(R.id.action_change)
        waitUntil { activity.screen() is HomeFavoriteFragment }
        val rv = activity.findViewById<RecyclerView>(R.id.rvFavorites)
        waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        // Row 0 holds the show-all switch, so it is dropped; the other rows list the current
        // favourites.
        assertEquals(listOf("Exchange rates", "USD US Dollar", "EUR Euro"), rowTexts(rv).drop(1))
        // Turning the switch on lists every section's currencies, so the count grows past 10.
        rowView(rv, 0).findViewById<CompoundButton>(R.id.swAll).performClick()
        waitUntil { rv.adapter!!.itemCount > 10 }
        val all = rowTexts(rv)
        listOf("Interbank", "Exchangers", "Cryptocurrency", "Resources").forEach { assertTrue(it, it in all) }
        // Tapping a shown favourite removes it, while a tap on the first row after a section
        // header adds that row: IB_USD under Interbank and BTC under Cryptocurrency.
        rowView(rv, all.indexOf("EUR Euro")).performClick()
        rowView(rv, all.indexOf("Interbank") + 1).performClick()
        rowView(rv, all.indexOf("Cryptocurrency") + 1).performClick()
        // RUB stays in the saved list even though Home does not list it for the RUB country, and
        // the new codes are appended at the end.
        assertEquals(listOf("USD", "RUB", "IB_USD", "BTC"), Constant.getSavedCurrencies(activity, "RUB"))
        shadowOf(activity).clickMenuItem(R.id.action_done)
        waitUntil { activity.screen() is HomeFragment }
        val home = activity.findViewById<RecyclerView>(R.id.rvRates)
        waitUntil { "BTC Bitcoin 67240.15 $ +2.31" in rowTexts(home) }
        assertTrue(rowTexts(home).containsAll(listOf("USD US Dollar 91.4500 ₽", "Interbank", "USD US Dollar 91.1442 ₽")))
        assertFalse(rowTexts(home).any { it.startsWith("EUR") })
    }

    @Test
    fun homeKeepsItsRowsWhenTheEditorReturnsWhileTheReloadWaits() {
        val activity = launch().get()
        val before = homeRows(activity)
        shadowOf(activity).clickMenuItem(R.id.action_change)
        waitUntil { activity.screen() is HomeFavoriteFragment }
        // The socket is never accepted from, so a request connects and then waits for an answer
        // that never comes; the reload stays pending while the rows are compared.
        val silent = ServerSocket(0) // takes connections and never answers
        System.setProperty("exchangerate.server", "http://localhost:${silent.localPort}")
        try {
            shadowOf(activity).clickMenuItem(R.id.action_done)
            waitUntil { activity.screen() is HomeFragment }
            // Returning from the editor must keep the rows that were already shown rather than
            // clear them while the new load is pending.
            assertEquals(before, rowTexts(activity.findViewById(R.id.rvRates)))
        } finally {
            silent.close()
            System.setProperty("exchangerate.server", StubServer.url)
        }
        // Closing the socket ends the pending request, and the test waits for the refresh to stop
        // so nothing runs on into the next test.
        waitUntil { !activity.findViewById<SwipeRefreshLayout>(R.id.swipeHomeRefreshLayout).isRefreshing }
    }

    @Test
    fun favouritesAreKeptPerCountryAndSection() {
        val app = RuntimeEnvironment.getApplication()
        // Each country starts with the defaults USD, EUR and RUB.
        assertEquals(listOf("USD", "EUR", "RUB"), Constant.getSavedCurrencies(app, "KZT"))
        Constant.saveFavoriteCurrency(app, "KZT", "IB_USD")
        Constant.removeFavoriteCurrency(app, "KZT", "USD")
        // Saving appends at the end and removing keeps the order of the rest.
        assertEquals(listOf("EUR", "RUB", "IB_USD"), Constant.getSavedCurrencies(app, "KZT"))
        assertEquals(listOf("USD", "EUR", "RUB"), Constant.getSavedCurrencies(app, "UAH"))
        // The list is stored under a key per country, here "saved_favourite_currencies_KZT".
        assertEquals(listOf("EUR", "RUB", "IB_USD"), db.getListString("saved_favourite_currencies_KZT"))
        listOf("USD", "EUR", "RUB").forEach { Constant.removeFavoriteCurrency(app, "UAH", it) }
        // Once every favourite of UAH is removed, reading gives the defaults again, so the list is
        // never empty.
        assertEquals(listOf("USD", "EUR", "RUB"), Constant.getSavedCurrencies(app, "UAH"))
    }

    @Test
    fun theDefaultCountryFollowsThePackage() {
        val app = RuntimeEnvironment.getApplication()
        // Wraps the app so only the package name changes and getDefaultCountry can be fed each
        // name.
        fun named(name: String) = object : ContextWrapper(app) { override fun getPackageName() = name }
        // The test app's own package gives RUB, the same as the ".ru" suffix.
        assertEquals(listOf("KZT", "UZS", "GEL", "RUB", "RUB"), listOf("ab.exchangerate", "ab.exchangerateuz",
            "ab.exchangeratege", "ab.exchangerateru", app.packageName).map { Constant.getDefaultCountry(named(it)) })
    }

    @Test
    fun theDictionaryGivesSymbolsAndNamesFallingBackToTheCode() {
        val app = RuntimeEnvironment.getApplication()
        // The bundled currencies.json is stored as the dictionary, just as the first launch stores
        // it.
        db.putString(Constant.CURRENCIES_DICTIONARY, JsonReader.getJsonDataFromAsset(app, "currencies.json"))
        val symbols = Constant.parseSymbols(app)
        assertEquals(listOf("$", "€", "₽", "₸"), listOf("USD", "EUR", "RUB", "KZT").map { symbols[it] })
        db.putString(Constant.CURRENCIES_DICTIONARY,
            "{\"dict\":{\"key\":[\"USD\",\"XYZ\",\"ABC\"],\"dict\":[{\"string\":[\"$\",\"x\"]},{\"string\":[\"X\"]},{}]}}")
        // ABC has no string entry, so it gets no symbol at all.
        assertEquals(mapOf("USD" to "$", "XYZ" to "X"), Constant.parseSymbols(app))
        // Names come from elsewhere: USD gets its full name, while codes without one fall back to
        // the code itself.
        assertEquals(mapOf("USD" to "US Dollar", "XYZ" to "XYZ", "ABC" to "ABC"), Constant.parseNames(app))
    }
}
