package kz.ab.exchangerateuniversal

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun homeListShowsTheFavouriteRatesOfTheCountry() {
        val activity = launch().get()
        val rvRates = activity.findViewById<RecyclerView>(R.id.rvRates)
        waitUntil { (rvRates.adapter?.itemCount ?: 0) > 0 }
        val shown = texts(rvRates)
        assertTrue(shown.toString(), shown.containsAll(listOf("Exchange rates", "USD", "EUR")))
    }
}
