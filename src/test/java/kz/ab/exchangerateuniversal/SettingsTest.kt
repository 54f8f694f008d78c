/*
 * Robolectric tests that drive the Settings screen the way a user does, by selecting the bottom
 * navigation item, tapping rows and tapping rows in the dialogs they open. After each action the
 * tests wait on the main looper, then check what the app saved in TinyDB and what it shows or
 * starts. openSettings must run before dialogOf, because dialogOf taps a row of the list that
 * openSettings returns. The language and theme tests change JVM-wide state, namely the default
 * Locale and AppCompatDelegate's default night mode, and they set it back at the end so that later
 * tests in the same JVM are not affected.
 */
package kz.ab.exchangerateuniversal

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.lang.ref.WeakReference
import java.util.Locale
import kz.ab.exchangerateuniversal.ui.home.HomeFavoriteFragment
import kz.ab.exchangerateuniversal.ui.settings.SettingsFragment
import kz.ab.exchangerateuniversal.utils.Constant
import kz.ab.exchangerateuniversal.utils.TinyDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * A getter, so each read builds a new TinyDB over the application and sees what the app stored
     * last.
     */
    private val db get() = TinyDB(RuntimeEnvironment.getApplication())

    /** Other > Settings, as a user taps them; returns the settings list once it is built. */
    private fun openSettings(activity: MainActivity): RecyclerView {
        // Setting selectedItemId runs the same selection listener as a tap on the Other tab.
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_other
        // The Other menu gets its adapter after the fragment is shown, so the test cannot look up
        // rows before this.
        waitUntil { activity.findViewById<RecyclerView>(R.id.rvMenu)?.adapter != null }
        val menu = activity.findViewById<RecyclerView>(R.id.rvMenu)
        // The Settings row is found by its text, so a change in the order of the Other menu does
        // not break the tests.
        rowView(menu, rowTexts(menu).indexOf("Settings")).performClick()
        waitUntil { activity.screen() is SettingsFragment }
        val rv = activity.findViewById<RecyclerView>(R.id.rvSettings)
        // Eleven is the row count of the expected list in theSettingsListHasItsRowsInPlace,
        // including its final empty row.
        waitUntil { rv.adapter?.itemCount == 11 }
        return rv
    }

    /** Taps settings row [pos] and returns the list of the dialog it opens. */
    private fun dialogOf(activity: MainActivity, rv: RecyclerView, pos: Int): RecyclerView {
        rowView(rv, pos).performClick()
        val settings = activity.screen()
        // The dialog is a child fragment of the settings screen tagged "dialog". Its view becomes
        // non-null only once it has been created, so reading R.id.list any earlier would fail.
        waitUntil { settings.childFragmentManager.findFragmentByTag("dialog")?.view != null }
        return settings.childFragmentManager.findFragmentByTag("dialog")!!.requireView().findViewById(R.id.list)
    }

    @Test
    fun theSettingsListHasItsRowsInPlace() {
        val rv = openSettings(launch().get())
        // These positions are the ones the other tests tap: 1 country, 2 favourites, 3 language, 4
        // notifications, 5 theme, and 7 to 9 write, rate and share.
        assertEquals(listOf("Main settings", "Country Russia", "Favorites\n[USD, EUR, RUB] Change",
            "Language English", "Notifications On", "Theme System default", "Additional",
            "Write to us", "Rate the app", "Share the app", ""), rowTexts(rv))
    }

    @Test
    fun aCountryChosenInSettingsIsSavedLoadedAndShown() {
        val activity = launch().get()
        val rv = openSettings(activity)
        // Row 0 of the country dialog is the one that the following lines expect to be Kazakhstan,
        // with the code KZT.
        rowView(dialogOf(activity, rv, 1), 0).performClick()
        assertEquals("KZT", db.getString(Constant.CURRENT_COUNTRY))
        // Choosing a country reloads the rates, so this waits for the KZT value instead of reading
        // it at once.
        waitUntil { activity.exchangeRates.firstOrNull()?.value == "449.80" }
        waitUntil { rowTexts(rv)[1] == "Country Kazakhstan" }
    }

    @Test
    fun theFavouritesRowOpensTheEditor() {
        val activity = launch().get()
        rowView(openSettings(activity), 2).performClick()
        waitUntil { activity.screen() is HomeFavoriteFragment }
    }

    @Test
    fun aLanguageChoiceIsSavedAndAppliedNowAndAtTheNextStart() {
        val controller = launch()
        val rv = openSettings(controller.get())
        val languages = dialogOf(controller.get(), rv, 3)
        // The dialog lists the language names in sorted order, so the Russian row is looked up by
        // its name and not by a fixed position.
        assertEquals(Constant.languages.values.sorted(), rowTexts(languages))
        rowView(languages, rowTexts(languages).indexOf("Русский")).findViewById<View>(R.id.text).performClick()
        waitUntil { controller.get().resources.configuration.locales[0].language == "ru" }
        assertEquals("ru", db.getString(Constant.CURRENT_LOCALE))
        // The default is set to English before the relaunch, so a Russian configuration at the
        // next start can only come from the saved CURRENT_LOCALE.
        val deviceLocale = Locale.ENGLISH
        Locale.setDefault(deviceLocale)
        assertEquals("ru", launch().get().resources.configuration.locales[0].language)
        Locale.setDefault(deviceLocale) // updateLocale and the start set the JVM's default
    }

    @Test
    fun notificationsAreTurnedOffAndOn() {
        val activity = launch().get()
        val rv = openSettings(activity)
        // In the notifications dialog, row 1 turns notifications off and row 0 turns them on; both
        // the row text and the stored push status are checked.
        rowView(dialogOf(activity, rv, 4), 1).findViewById<View>(R.id.text).performClick()
        waitUntil { rowTexts(rv)[4] == "Notifications Off" }
        assertEquals(false, Constant.getPushStatus(activity))
        rowView(dialogOf(activity, rv, 4), 0).findViewById<View>(R.id.text).performClick()
        waitUntil { rowTexts(rv)[4] == "Notifications On" }
        assertEquals(true, Constant.getPushStatus(activity))
        // The app never initialises OneSignal, so the real library queues both calls until it is.
        assertEquals(2, ShadowLog.getLogs().count { it.msg.contains("Moving setSubscription() operation to a pending queue") })
    }

    @Test
    fun aThemeChoiceIsSavedAndAppliedNowAndAtTheNextStart() {
        val controller = launch()
        val rv = openSettings(controller.get())
        // Activities of earlier tests are never destroyed: a night-mode change would recreate them too.
        @Suppress("UNCHECKED_CAST")
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .get(null) as MutableCollection<WeakReference<AppCompatDelegate>>).removeAll { it.get() !== controller.get().delegate }
        // Row 2 of the theme dialog is Dark, matching "Theme Dark" below and MODE_NIGHT_YES.
        rowView(dialogOf(controller.get(), rv, 5), 2).findViewById<View>(R.id.text).performClick()
        // A night-mode change recreates the activity, so the configuration and the list are polled
        // rather than read once.
        waitUntil { controller.get().resources.configuration.uiMode and UI_MODE_NIGHT_MASK == UI_MODE_NIGHT_YES }
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, db.getInt(Constant.CURRENT_THEME))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        waitUntil { controller.get().findViewById<RecyclerView>(R.id.rvSettings)?.let { rowTexts(it)[5] } == "Theme Dark" }
        // The first activity is destroyed and the default is forced to NO before the relaunch. A
        // night configuration at the next start therefore comes from the saved CURRENT_THEME.
        controller.pause().stop().destroy()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        val next = launch()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(UI_MODE_NIGHT_YES, next.get().resources.configuration.uiMode and UI_MODE_NIGHT_MASK)
        next.pause().stop().destroy()
        // Restores the default night mode so that later tests in the same JVM do not start in dark
        // mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun writeUsRateAndShareStartTheirIntents() {
        val activity = launch().get()
        val rv = openSettings(activity)
        val shadow = shadowOf(activity)
        rowView(rv, 7).performClick()
        // While no activity handles mailto, tapping Write to us starts nothing.
        assertNull(shadow.nextStartedActivity)
        val mail = ComponentName("mail.app", "mail.app.Compose")
        shadowOf(activity.packageManager).addActivityIfNotPresent(mail)
        // The CATEGORY_DEFAULT category is required for the filter to match an implicit SENDTO
        // intent.
        shadowOf(activity.packageManager).addIntentFilterForActivity(mail,
            IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto"); addCategory(Intent.CATEGORY_DEFAULT) })
        rowView(rv, 7).performClick()
        val write = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, write.action)
        assertEquals("mailto", write.data!!.scheme)
        rowView(rv, 8).performClick()
        val rate = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("market://details?id=" + activity.packageName, rate.dataString)
        rowView(rv, 9).performClick()
        // Share starts a chooser, and the actual ACTION_SEND intent is carried inside it as
        // EXTRA_INTENT.
        val share = shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("market://details?id=" + activity.packageName, share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun theNinthLaunchResetsTheCountAndAsksForAReview() {
        val asked = { ShadowLog.getLogs().any { it.msg.contains("requestInAppReview") } }
        launch()
        // Robolectric resets the app data for each test, so the first launch counts 1.
        assertEquals(1, db.getInt("launch_count"))
        assertFalse(asked())
        // With the count set to 8, the next launch is the ninth. That launch resets the count to 0
        // instead of raising it to 9, and it asks for the review.
        db.putInt("launch_count", 8)
        launch()
        assertEquals(0, db.getInt("launch_count"))
        // Under Robolectric the Play Store is missing: the library answers the request with a failed task.
        assertTrue(asked())
    }
}
