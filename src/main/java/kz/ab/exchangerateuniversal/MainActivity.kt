/*
 * Hosts the bottom-navigation screens, sets up the toolbar, and runs Mobile Ads interstitial and
 * rewarded ads plus an occasional in-app review prompt. onCreate must assign navController before
 * initRewarded, because initRewarded reads the current destination. Ad behaviour depends on shared
 * fields (rewardedOn, clickCount, mInterstitialAd, mRewardedAd) and on TinyDB keys "dateRewarded",
 * "dateClick" and "clickCount", all compared as same-day strings. The destination listener is
 * attached only between onResume and onPause. On each screen change it hides the keyboard, may
 * show an interstitial, and switches the custom toolbar on or off. The public mutable lists start
 * empty and are shared state that other code can fill and read.
 */
package kz.ab.exchangerateuniversal

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.review.ReviewManagerFactory
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kz.ab.exchangerateuniversal.model.CountryModel
import kz.ab.exchangerateuniversal.model.CryptoModel
import kz.ab.exchangerateuniversal.model.ExchangerateIBModel
import kz.ab.exchangerateuniversal.model.ExchangerateModel
import kz.ab.exchangerateuniversal.model.ExchangersModel
import kz.ab.exchangerateuniversal.model.ResourcesModel
import kz.ab.exchangerateuniversal.ui.other.OtherFragment
import kz.ab.exchangerateuniversal.utils.Ads
import kz.ab.exchangerateuniversal.utils.TinyDB

class MainActivity : BaseActivity() {


    var currentCountry: String = ""
    var symbols: Map<String, String>? = null
    var names: Map<String, String>? = null

    private lateinit var navController: NavController

    /**
     * Looked up in onCreate; navListener toggles its visibility. It stays null before onCreate, so
     * the safe calls on it do nothing then.
     */
    var viewCustomToolbar: RelativeLayout? = null

    override fun onResume() {
        super.onResume()

        // The Navigation library calls a newly added listener at once with the current
        // destination, if there is one. So every resume runs navListener once, including its
        // interstitial check.
        navController.addOnDestinationChangedListener(navListener)
    }

    override fun onPause() {
        navController.removeOnDestinationChangedListener(navListener)
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        viewCustomToolbar = findViewById(R.id.viewCustomToolbar)

        val navView: BottomNavigationView = findViewById(R.id.nav_view)

        val toolbar: Toolbar = findViewById(R.id.toolbar)

        setSupportActionBar(toolbar)

        // Must be assigned before initRewarded and navListener use it; reading the lateinit
        // property earlier throws.
        navController = findNavController(R.id.nav_host_fragment)

        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration(setOf(
            R.id.navigation_home, R.id.navigation_exchangers, R.id.navigation_converter, R.id.navigation_resources, R.id.navigation_other))

        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)

        // The completion callback is empty and the ad loads below are started without waiting for
        // it.
        MobileAds.initialize(this) {}
        initInterstitial()
        initRewarded()

        initReviewManager()
    }

    /**
     * Counts onCreate calls in "launch_count" and requests the review flow when the stored count
     * has reached 8. Example: stored 0 becomes 1 through 8 over eight launches; the ninth reads 8,
     * resets it to 0 and requests a review.
     */
    private fun initReviewManager() {
        val tinyDB = TinyDB(this)
        val launchCount = tinyDB.getInt("launch_count")

        if (launchCount < 8) {
            tinyDB.putInt("launch_count", launchCount + 1)
        } else {
            tinyDB.putInt("launch_count", 0)

            val manager = ReviewManagerFactory.create(this)
            val request = manager.requestReviewFlow()
            // If the request fails, nothing is shown. The flow's completion does not say whether
            // the user actually left a review.
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // We got the ReviewInfo object
                    val reviewInfo = task.result
                    val flow = manager.launchReviewFlow(this, reviewInfo)
                    flow.addOnCompleteListener { _ ->
                        // Nothing to do once the review flow has finished.
                    }
                }
            }
        }
    }

    fun getCurrentNavigationFragment(fragmentManager: FragmentManager): Fragment? {
        // A null anywhere in the chain returns null, but first() throws when the child fragment
        // list is empty.
        return fragmentManager.primaryNavigationFragment?.childFragmentManager?.fragments?.first()
    }

    private var mRewardedAd: RewardedAd? = null

    /**
     * Becomes false once a reward has been earned today; showInterstitialAd then returns early, so
     * no interstitials appear.
     */
    var rewardedOn = true

    /**
     * Produces day-precision strings, so equality between two formatted values means "same
     * calendar day" in the device's time zone.
     */
    val newDateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())

    private fun initRewarded() {
        // Only this package loads rewarded ads; in any other, mRewardedAd stays null and
        // showRewarded only logs.
        if (packageName != "ab.exchangerateuz") return

        val prefs = TinyDB(this)
        val calendar = Calendar.getInstance()
        val timeDate = calendar.time
        val dateRewarded = newDateFormat.format(timeDate)
        val oldRewardedDate = prefs.getString("dateRewarded")

        // A reward was already earned today: skip loading, and refresh OtherFragment if it is the
        // visible screen.
        if (dateRewarded == oldRewardedDate) {
            rewardedOn = false

            val currentDestination = navController.currentDestination
            if (currentDestination?.id == R.id.navigation_other) {
                val fragment = getCurrentNavigationFragment(supportFragmentManager)
                (fragment as OtherFragment).initViews()
            }

            return
        }
        val adRequest = AdRequest.Builder().build()

        // Loading is asynchronous; mRewardedAd is set only on success and stays null on failure.
        RewardedAd.load(this, Ads.getRewardedAdsId(this), adRequest, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d("TAG", adError.message)
                mRewardedAd = null
            }

            override fun onAdLoaded(rewardedAd: RewardedAd) {
                Log.d("TAG", "Ad was loaded.")
                mRewardedAd = rewardedAd
                mRewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdShowedFullScreenContent() {
                        // Called when ad is shown.
                        Log.d("TAG", "Ad was shown.")
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                        // Called when ad fails to show.
                        Log.d("TAG", "Ad failed to show.")
                    }

                    override fun onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        // Set the ad reference to null so you don't show the ad a second time.
                        Log.d("TAG", "Ad was dismissed.")
                        // Nothing reloads the ad here, so a later showRewarded call in the same
                        // session only logs that it is not ready.
                        mRewardedAd = null
                    }
                }
            }
        })
    }

    /**
     * When the user earns the reward, today's date is stored as "dateRewarded". This turns off
     * interstitials for the rest of today, and the same-day checks in initInterstitial and
     * initRewarded keep them off on later launches that day.
     */
    fun showRewarded() {
        if (mRewardedAd != null) {
            mRewardedAd?.show(this@MainActivity, OnUserEarnedRewardListener {
                val prefs = TinyDB(this@MainActivity)
                val calendar = Calendar.getInstance()
                val timeDate = calendar.time
                val dateRewarded = newDateFormat.format(timeDate)
                prefs.putString("dateRewarded", dateRewarded)
                rewardedOn = false

                val currentDestination = navController.currentDestination
                if (currentDestination?.id == R.id.navigation_other) {
                    val fragment = getCurrentNavigationFragment(supportFragmentManager)
                    (fragment as OtherFragment).initViews()
                }
                Log.d("TAG", "User earned the reward.")
            })
        } else {
            Log.d("TAG", "The rewarded ad wasn't ready yet.")
        }
    }

    fun hideKeyboard() {
        try {
            val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager

            // Without focus a new unattached View is used; its windowToken is null, so nothing is
            // hidden.
            var view = currentFocus
            if (view == null) {
                view = View(this@MainActivity)
            }
            if (view.windowToken != null) {
                inputManager.hideSoftInputFromWindow(view.windowToken, 0)
            }
        } catch (e: Exception) {
            // Any exception while hiding the keyboard is only printed, so navigation continues.
            e.printStackTrace()
        }
    }

    /**
     * Shared holders that start empty; nothing in this class fills or reads them.
     */
    var exchangeRates: MutableList<ExchangerateModel> = mutableListOf()
    var exchangeRatesIB: MutableList<ExchangerateIBModel> = mutableListOf()
    var exchangers: MutableList<ExchangersModel> = mutableListOf()
    var sortedExchangers: MutableList<ExchangersModel> = mutableListOf()
    var crypto: MutableList<CryptoModel> = mutableListOf()
    var resourcesList: MutableList<ResourcesModel> = mutableListOf()
    var countries: MutableList<CountryModel> = mutableListOf()
    var allList: MutableList<Any> = mutableListOf()
    var allFavList: MutableList<Any> = mutableListOf()

    private var mInterstitialAd: InterstitialAd? = null

    /**
     * Skips everything if a reward was earned today or a paid interstitial impression was recorded
     * today. Otherwise it adds one to the stored clickCount and loads an ad. Example: stored 1
     * becomes 2, so later qualifying navigations may show the ad.
     */
    private fun initInterstitial() {
        val prefs = TinyDB(this)
        val calendar = Calendar.getInstance()
        val timeDate = calendar.time
        val dateClick = newDateFormat.format(timeDate)
        val oldClickDate = prefs.getString("dateClick")
        val oldRewardedDate = prefs.getString("dateRewarded")

        // Same-day reward: interstitials stay off and clickCount is not advanced.
        if (dateClick == oldRewardedDate) {
            rewardedOn = false
            return
        }

        if (dateClick == oldClickDate) return

        clickCount = prefs.getInt("clickCount") + 1
        prefs.putInt("clickCount", clickCount)
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, Ads.getInterstitialAdsId(this), adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                mInterstitialAd = null
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                mInterstitialAd = interstitialAd
                // A paid impression with a positive value stores today's date as "dateClick", so
                // later launches on the same day skip loading.
                mInterstitialAd?.onPaidEventListener = OnPaidEventListener { adValue: AdValue ->
                    if (adValue.valueMicros > 0) {
                        val calendar = Calendar.getInstance()
                        val timeDate = calendar.time
                        val dateClick = newDateFormat.format(timeDate)
                        prefs.putString("dateClick", dateClick)
                        Log.e("onPaidEventListener", adValue.currencyCode + " ${adValue.valueMicros}" )
                    }
                }
            }
        })
    }

    fun showInterstitialAd() {
        // Checked on every call, so a reward earned mid-session stops interstitials at once.
        if (!rewardedOn) return

        // The callback is replaced on each call. Only a failure to show reloads right away; after
        // a dismissal the reference stays null until initInterstitial runs again.
        mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                mInterstitialAd = null
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                mInterstitialAd = null
                initInterstitial()
            }

            override fun onAdShowedFullScreenContent() {
                val prefs = TinyDB(this@MainActivity)
                // Resets both the in-memory and the stored count, so the next display needs the
                // count to climb back to 2 through later launches.
                clickCount = 0
                prefs.putInt("clickCount", clickCount)
            }
        }

        // Does nothing when no ad has loaded yet or the last one was dismissed.
        mInterstitialAd?.run { show(this@MainActivity) }
    }

    /**
     * Stays 0 until initInterstitial copies the incremented stored value, so no interstitial is
     * attempted before that.
     */
    var clickCount: Int = 0

    private val navListener = NavController.OnDestinationChangedListener { controller, destination, arguments ->
        this@MainActivity.hideKeyboard()

        val label: CharSequence = destination.label ?: ""
        val destinationId = destination.id

        // Interstitials need a count of at least 2, a labelled destination, and a destination that
        // is not the favourites, settings or Other screen.
        if (clickCount >= 2) {
            if (label.isNotEmpty()) {
                if (destinationId != R.id.homeFavoriteFragment
                    && destinationId != R.id.converterFavoriteFragment
                    && destinationId != R.id.settingsFragment
                    && destinationId != R.id.navigation_other)
                    showInterstitialAd()
            }
        }

        // The custom toolbar shows only on unlabelled destinations or ones labelled with the main
        // string; the charts screen always hides it.
        if (label.isNotEmpty() && label != getString(R.string.s_main)) {
            viewCustomToolbar?.visibility = View.GONE
        } else {
            viewCustomToolbar?.visibility = View.VISIBLE
        }
        if (destination.id == R.id.chartsFragment) viewCustomToolbar?.visibility = View.GONE
    }

    override fun onSupportNavigateUp(): Boolean {
        return navController.navigateUp()
    }

    /**
     * popBackStack returns false when the nav back stack has nothing to pop; only then does the
     * default back handling run.
     */
    override fun onBackPressed() {
        if (!navController.popBackStack())
            super.onBackPressed()
    }
}
