/*
 * Checks, in the UZS build, that watching a rewarded ad hides the turn-off-ads row and turns ads
 * off. The state is kept as today's date in AdRows.prefs(), so a second launch in the same test
 * still shows no interstitial and no ad rows.
 */
package kz.ab.exchangerateuniversal

import android.content.DialogInterface
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The UZS app (run with -DapplicationId=ab.exchangerateuz; tools/test.sh does). */
@RunWith(RobolectricTestRunner::class)
class UzAppTest {
    @Test
    fun aRewardedAdTurnsAdsOffForTheRestOfTheDayAlsoAfterARestart() {
        val a = launch().get()
        // Fails at once if the test runs without the UZS applicationId.
        assertEquals("ab.exchangerateuz", a.packageName)
        val label = a.getString(R.string.turn_off_ads)
        val row = OtherNav.otherRows(a).getValue(label)
        assertNotNull(row.findViewById<ImageView>(R.id.imgMenu).drawable)
        row.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { !OtherNav.otherRows(a).containsKey(label) }
        assertFalse(a.rewardedOn)
        // The reward is stored as today's date, and this is what the second launch reads.
        assertEquals(AdRows.today(), AdRows.prefs().getString("dateRewarded"))
        // The dismissed ad is let go, so it is not shown again.
        a.showRewarded()
        assertTrue(ShadowLog.getLogsForTag("TAG").any { it.msg == "The rewarded ad wasn't ready yet." })

        val b = launch().get()
        assertFalse(b.rewardedOn)
        assertEquals(1, AdRows.prefs().getInt("clickCount")) // no interstitial loads
        // Neither the rates list nor any of the five other lists holds an ad row.
        assertEquals(emptyList<Int>(), AdRows.of(b, R.id.rvRates))
        assertEquals(List(5) { emptyList<Int>() }, AdRows.inLists(b))
    }
}
