/*
 * Robolectric tests of the currency converter. Each test starts the app in RUB, can seed the saved
 * converter currencies first, opens the Converter tab and drives it through clicks and setText.
 * rows reads each row's code and sum after forcing a layout, so assertions check what is on
 * screen. The expected sums follow from per-unit rates against RUB (USD 91.45, JPY 0.6113), with
 * row sums rounded to four decimals and the main sum to two.
 */
package kz.ab.exchangerateuniversal

import android.content.Intent
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import kz.ab.exchangerateuniversal.ui.converter.ConverterFavoriteFragment
import kz.ab.exchangerateuniversal.ui.converter.ConverterFragment
import kz.ab.exchangerateuniversal.ui.converter.ConverterNewFragment
import kz.ab.exchangerateuniversal.utils.Constant
import kz.ab.exchangerateuniversal.utils.TinyDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConverterTest {
    private lateinit var a: MainActivity

    /**
     * The screen on show is the first child of the navigation host, which is the activity's
     * primary navigation fragment.
     */
    private fun current(): Fragment =
        a.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments.first()

    /** Starts the app (RUB) with [saved] converter currencies and opens the Converter tab. */
    private fun openConverter(vararg saved: String): RecyclerView {
        // The key ends with the country code, so this seeds only the RUB list. With no codes
        // nothing is written, and the app's own default is used (USD, as the first test shows).
        if (saved.isNotEmpty()) TinyDB(RuntimeEnvironment.getApplication())
            .putListString("${Constant.SAVED_CONVERTER_CURRENCIES}_RUB", arrayListOf(*saved))
        a = launch().get()
        a.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_converter
        // Waits until the converter screen is current and at least one row has been laid out.
        waitUntil { current() is ConverterFragment && a.findViewById<RecyclerView>(R.id.rvConverter)?.let { rows(it).isNotEmpty() } == true }
        return a.findViewById(R.id.rvConverter)
    }

    /** Code to shown sum of each row, in list order. */
    private fun rows(rv: RecyclerView): Map<String, String> {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // A RecyclerView creates child views only during layout. A 5000 px height fits every row,
        // so childCount covers the whole list.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 5000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }.associate {
            it.findViewById<TextView>(R.id.txtCode).text.toString() to it.findViewById<EditText>(R.id.etSum).text.toString()
        }
    }

    private fun mainSum() = a.findViewById<EditText>(R.id.etMainSum)

    /** Taps the main field and types [text]. */
    private fun typeMain(text: String) {
        // The tap overlay is clicked first, as a user's tap would be. setText then runs any text
        // watchers on the field.
        a.findViewById<android.view.View>(R.id.viewToClick).performClick()
        mainSum().setText(text)
    }

    /** Taps the row of [code] and types [text]. */
    private fun typeRow(rv: RecyclerView, code: String, text: String) {
        val row = (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.txtCode).text == code }
        row.findViewById<android.view.View>(R.id.viewToClick).performClick()
        row.findViewById<EditText>(R.id.etSum).setText(text)
    }

    @Test
    fun converterShowsTheCountryAndTheSavedCurrencies() {
        val rv = openConverter()
        // The header shows the country's code and name.
        assertEquals(listOf("RUB", "Russian Ruble"), listOf(R.id.txtCode, R.id.txtName).map { a.findViewById<TextView>(it).text.toString() })
        assertEquals(mapOf("USD" to "0"), rows(rv))
        assertTrue(texts(rv).contains("US Dollar"))
        assertEquals(arrayListOf("USD"), Constant.getSavedConverterCurrencies(a, "RUB"))
    }

    @Test
    fun theRowsShowBelowTheMainSumInTheMeasuredWindow() {
        val rv = openConverter("USD", "EUR", "JPY")
        val exactly = { px: Int -> android.view.View.MeasureSpec.makeMeasureSpec(px, android.view.View.MeasureSpec.EXACTLY) }
        a.window.decorView.apply { measure(exactly(1080), exactly(1920)); layout(0, 0, 1080, 1920) }
        // This uses a real 1080x1920 measure. The tap overlay must be as tall as the main field,
        // and every row must end within the list's height, so none is pushed off screen.
        assertEquals(mainSum().height, a.findViewById<android.view.View>(R.id.viewToClick).height)
        val shown = (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.bottom <= rv.height }
        assertEquals(listOf("USD", "EUR", "JPY"), shown.map { it.findViewById<TextView>(R.id.txtCode).text.toString() })
    }

    @Test
    fun mainSumSetsEveryRowAndEmptyFallsBackToZero() {
        val rv = openConverter("USD", "JPY")
        typeMain("1000")
        // 1000 / 91.45 = 10.9349 USD and 1000 / 0.6113 = 1635.8580 JPY.
        assertEquals(mapOf("USD" to "10.9349", "JPY" to "1635.8580"), rows(rv))
        mainSum().setText("")
        // Clearing the field turns it back into "0", and every row follows with "0".
        assertEquals("0", mainSum().text.toString())
        assertEquals(mapOf("USD" to "0", "JPY" to "0"), rows(rv))
    }

    @Test
    fun rowSumSetsTheMainSumAndTheOtherRowsFollow() {
        val rv = openConverter("USD", "JPY")
        typeRow(rv, "USD", "2")
        // 2 USD x 91.45 = 182.90 in the main sum. JPY then follows from it: 182.90 / 0.6113 =
        // 299.1984.
        assertEquals("182.90", mainSum().text.toString())
        assertEquals(mapOf("USD" to "2", "JPY" to "299.1984"), rows(rv))
    }

    @Test
    fun shareSendsTheMainSumAndEveryRow() {
        val rv = openConverter("USD", "JPY")
        typeMain("500")
        rows(rv)
        shadowOf(a).clickMenuItem(R.id.action_share)
        val text = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        // 500 / 91.45 = 5.4675 and 500 / 0.6113 = 817.9290. The text ends with Constant.shareUrl
        // followed by the package name.
        assertEquals("Exchange rates\n500 RUB:\n=5.4675 USD\n=817.9290 JPY\n\n" + Constant.shareUrl + a.packageName, text)
    }

    @Test
    fun swipeRemovesARowAndDragMovesIt() {
        val rv = openConverter("USD", "EUR", "JPY")
        // ItemTouchHelper attaches itself as an item decoration, so it is found there. Its private
        // mCallback is read by reflection to drive moves and swipes without touch events.
        val helper = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val holder = { i: Int -> rv.findViewHolderForAdapterPosition(i)!! }
        // USD is dragged down one row at a time, as the touch helper reports it.
        callback.onMove(rv, holder(0), holder(1))
        rows(rv)
        callback.onMove(rv, holder(1), holder(2))
        assertEquals(listOf("EUR", "JPY", "USD"), rows(rv).keys.toList())
        callback.onSwiped(holder(1), ItemTouchHelper.START)
        assertEquals(listOf("EUR", "USD"), rows(rv).keys.toList())
        // The drag changes only the order on screen. The saved list still has USD before EUR and
        // has lost only the swiped JPY.
        assertEquals(listOf("USD", "EUR"), Constant.getSavedConverterCurrencies(a, "RUB"))
        // EUR's row was bound second and only moved since: typing in it uses EUR's rate.
        typeRow(rv, "EUR", "2")
        // 198.59 is twice EUR's per-unit rate. A row still using USD's rate would give 182.90.
        assertEquals("198.59", mainSum().text.toString())
    }

    @Test
    fun favouritesEditorChangesTheConverterRowsOnly() {
        openConverter()
        val homeFavourites = Constant.getSavedCurrencies(a, "RUB").toList()
        shadowOf(a).clickMenuItem(R.id.action_edit)
        waitUntil { current() is ConverterFavoriteFragment && a.findViewById<RecyclerView>(R.id.rvFavorites)?.adapter != null }
        val list = a.findViewById<RecyclerView>(R.id.rvFavorites)
        fun shown(): List<android.view.View> {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            list.measure(0, 0); list.layout(0, 0, 1080, 20000)
            return (0 until list.childCount).map { list.getChildAt(it) }
        }
        // After the first text, the first non-empty texts are the section title and USD, the one
        // currency saved by default.
        assertEquals(listOf("Exchange rates", "USD"), texts(list).drop(1).filter { it.isNotEmpty() }.take(2))
        shown()[0].findViewById<CompoundButton>(R.id.swAll).performClick()
        fun tap(code: String) = shown().first { it.findViewById<TextView>(R.id.tvCode)?.text == code }.performClick()
        // The taps add EUR and ETH and remove USD, which was already saved, so the result keeps
        // the tap order.
        tap("EUR"); tap("ETH"); tap("USD")
        assertEquals(listOf("EUR", "ETH"), Constant.getSavedConverterCurrencies(a, "RUB"))
        // The home favourites read before the edit must be unchanged, so the editor writes only
        // the converter key.
        assertEquals(homeFavourites, Constant.getSavedCurrencies(a, "RUB").toList())
        shadowOf(a).clickMenuItem(R.id.action_done)
        waitUntil { current() is ConverterFragment && a.findViewById<RecyclerView>(R.id.rvConverter)?.let { rows(it).size == 2 } == true }
        assertEquals(listOf("EUR", "ETH"), rows(a.findViewById(R.id.rvConverter)).keys.toList())
    }

    @Test
    fun conversionRules() {
        val rv = openConverter("JPY", "ETH")
        // Values are per unit (JPY is quoted per 100) and crypto goes through the USD rate:
        // ETH 3512.48 x USD 91.45 = 321216.2960 per coin.
        typeMain("1000")
        // 1000 / 321216.2960 = 0.00311, shown to four decimals as 0.0031.
        assertEquals(mapOf("JPY" to "1635.8580", "ETH" to "0.0031"), rows(rv))
        // Main sum leading zero: "05" is 5, "0.5" stays.
        typeMain("05")
        assertEquals("5", mainSum().text.toString())
        mainSum().setText("0.5")
        assertEquals("0.5", mainSum().text.toString())
        // Row leading zero: "07" is 7, and the main sum is 7 x 0.6113 with two decimals.
        typeRow(rv, "JPY", "07")
        assertEquals("4.28", mainSum().text.toString())
        // ETH gets about 4.28 / 321216.2960, which is below 0.00005, so it shows 0.0000.
        assertEquals(mapOf("JPY" to "7", "ETH" to "0.0000"), rows(rv))
        // A lone "." counts as 0, in a row and in the main sum.
        typeRow(rv, "JPY", ".")
        // A lone "." in a row gives "0.00", with two decimals, whereas an emptied main field gives
        // "0".
        assertEquals("0.00", mainSum().text.toString())
        typeMain(".")
        assertEquals(mapOf("JPY" to "0.0000", "ETH" to "0.0000"), rows(rv))
    }

    @Test
    fun theOtherConverterScreenShowsTheCountryWhileItsRatesLoad() {
        a = launch().get()
        // With no rates loaded, the country code must still show right after commitNow.
        a.exchangeRates = mutableListOf()
        val f = ConverterNewFragment()
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
        assertEquals("RUB", f.requireView().findViewById<TextView>(R.id.txtCode).text.toString())
    }
}
