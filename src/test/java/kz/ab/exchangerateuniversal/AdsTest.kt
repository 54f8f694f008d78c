package kz.ab.exchangerateuniversal

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.ads.interstitial.InterstitialAd
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kz.ab.exchangerateuniversal.utils.TinyDB
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Where a list shows native ads, and a day's end of them. */
internal object AdRows {
    /** The positions of the ad rows of the list [rvId] once its rows and any ads asked for are in. */
    fun of(a: MainActivity, rvId: Int): List<Int> {
        var rv: RecyclerView? = null
        waitUntil { rv = a.findViewById(rvId); rv != null && (rv!!.adapter?.itemCount ?: 0) > 0 }
        shadowOf(Looper.getMainLooper()).idle()
        OtherNav.rows(rv!!)
        return (0 until rv!!.adapter!!.itemCount).filter { rv!!.findViewHolderForAdapterPosition(it) is UnifiedNativeAdViewHolder }
    }

    /**
     * Ad rows of Exchangers, an exchanger's detail, All currencies, Crypto and the archive, in that
     * order. With [reload], Exchangers is pulled first: its view model, kept with the tab's saved
     * back stack, hands a new view the last ads it loaded.
     */
    fun inLists(a: MainActivity, reload: Boolean = false): List<List<Int>> {
        OtherNav.tab(a, R.id.navigation_exchangers)
        if (reload) {
            val rv = a.findViewById<RecyclerView>(R.id.rvExchangers)
            waitUntil { rv.adapter != null }
            val before = rv.adapter
            OtherNav.pull(a.findViewById(R.id.swipeExchangersRefreshLayout))
            waitUntil { rv.adapter !== before }
        }
        val exchangers = of(a, R.id.rvExchangers)
        a.findViewById<RecyclerView>(R.id.rvExchangers).getChildAt(0).performClick()
        val detail = of(a, R.id.rvDetailExchanger)
        OtherNav.nav(a).popBackStack() // back, as each screen is left
        val lists = listOf(R.string.s_all_currencies to R.id.allCurrenciesFragment, R.string.s_cryptocurrency to
            R.id.cryptoFragment, R.string.s_valute_archive to R.id.archiveFragment).map { (label, screen) ->
            OtherNav.openRow(a, a.getString(label), screen)
            of(a, mapOf(R.id.allCurrenciesFragment to R.id.rvAllCurrencies, R.id.cryptoFragment to R.id.rvCrypto,
                R.id.archiveFragment to R.id.rvArchive).getValue(screen)).also { OtherNav.nav(a).popBackStack() }
        }
        return listOf(exchangers, detail) + lists
    }

    fun today(): String = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Calendar.getInstance().time)

    fun prefs() = TinyDB(RuntimeEnvironment.getApplication())
}

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    @Test
    fun nativeAdsSitWhereEachListPutsThemAndNoneOnceRewardedOnIsFalse() {
        val a = launch().get()
        // Home: right after the title and the two favourite rates, USD and EUR.
        assertEquals(listOf(3), AdRows.of(a, R.id.rvRates))
        // 3 exchangers with rates: the ad ends the list; the first one's 4 rates get one ad row
        // after them; 14 rates, 9 coins, 22 archive rates.
        assertEquals(listOf(listOf(3), listOf(4), listOf(8), listOf(8), listOf(8, 17)), AdRows.inLists(a))

        a.rewardedOn = false
        OtherNav.tab(a, R.id.navigation_home)
        val rvRates = a.findViewById<RecyclerView>(R.id.rvRates)
        val before = rvRates.adapter
        OtherNav.pull(a.findViewById<SwipeRefreshLayout>(R.id.swipeHomeRefreshLayout))
        waitUntil { rvRates.adapter !== before }
        assertEquals(emptyList<Int>(), AdRows.of(a, R.id.rvRates))
        assertEquals(List(5) { emptyList<Int>() }, AdRows.inLists(a, reload = true))
    }

    @Test
    fun theSecondLaunchShowsAnInterstitialAndAPaidImpressionEndsThemForTheDay() {
        val prefs = AdRows.prefs()
        launch()
        assertEquals(1, prefs.getInt("clickCount"))
        InterstitialAd.paidValueMicros = 1500
        try {
            val a = launch().get()
            assertEquals(2, a.clickCount)
            OtherNav.tab(a, R.id.navigation_other)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(2, prefs.getInt("clickCount"))
            OtherNav.tab(a, R.id.navigation_exchangers)
            waitUntil { prefs.getInt("clickCount") == 0 }
            assertEquals(AdRows.today(), prefs.getString("dateClick"))
            assertEquals(0, launch().get().clickCount)
            assertEquals(0, prefs.getInt("clickCount"))
        } finally {
            InterstitialAd.paidValueMicros = 0
        }
    }
}
