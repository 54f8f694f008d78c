package kz.ab.exchangerateuniversal

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale
import kz.ab.exchangerateuniversal.utils.Constant
import kz.ab.exchangerateuniversal.utils.TinyDB

/**
 * Applies the language and the theme saved in Settings each time an activity starts.
 */
open class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        val db = TinyDB(newBase)
        // 0 means no theme was saved yet, which follows the system.
        val theme = db.getInt(Constant.CURRENT_THEME)
        AppCompatDelegate.setDefaultNightMode(
            if (theme == 0) AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM else theme
        )

        // An empty saved locale keeps the device language.
        val language = db.getString(Constant.CURRENT_LOCALE)
        if (language.isNullOrEmpty()) {
            super.attachBaseContext(newBase)
        } else {
            super.attachBaseContext(localized(newBase, Locale(language)))
        }
    }

    /**
     * Applies the language now and recreates the activity, so every screen is drawn again in it.
     * The caller saves it first, and attachBaseContext applies it on later starts.
     */
    @Suppress("DEPRECATION")
    fun updateLocale(locale: Locale) {
        Locale.setDefault(locale)
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
        recreate()
    }

    private fun localized(context: Context, locale: Locale): Context {
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
