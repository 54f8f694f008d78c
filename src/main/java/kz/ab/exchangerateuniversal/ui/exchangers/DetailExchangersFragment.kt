/*
 * Shows one exchanger's details, namely its name, last-update time, logo and a list of currency
 * rows with buy and sell prices, all taken from the fragment arguments. onCreateView copies the
 * arguments into fields. onViewCreated refreshes the host's current country and calls initViews,
 * which fills the views and builds the list adapter. When rewardedOn is set, native ads are
 * loaded, and once loading ends an empty row is appended to the parallel lists and the adapter is
 * rebuilt. The options menu opens the website, places a call or shares a text built from the same
 * lists, and relies on the host MainActivity's shared symbols, names and currentCountry.
 */
package kz.ab.exchangerateuniversal.ui.exchangers

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kz.ab.exchangerateuniversal.MainActivity
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.utils.Ads
import kz.ab.exchangerateuniversal.utils.Constant
import kz.ab.exchangerateuniversal.utils.TinyDB

class DetailExchangersFragment : Fragment() {
    private lateinit var mActivity: MainActivity
    private lateinit var mView: View
    /**
     * The same list instance goes to every adapter initRV builds, so ads added by loadNative are
     * visible after the next rebuild.
     */
    private val mNativeAds: MutableList<NativeAd> = ArrayList()
    /**
     * code, buy and sell are parallel lists read by the same index; a row whose code is empty is
     * skipped when sharing.
     */
    var code: ArrayList<String>? = ArrayList()
    private var buy: ArrayList<String>? = ArrayList()
    private var sell: ArrayList<String>? = ArrayList()
    var bankName: String? = ""
    var tel: String? = ""
    var url: String? = ""
    private var date: String? = ""

    /**
     * Counts failed native-ad loads; onAdFailedToLoad stops retrying once it exceeds 3.
     */
    private var retryCount = 0
    private var adLoader: AdLoader? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be MainActivity, or this cast throws ClassCastException.
        mActivity = context as MainActivity
        // Without this, onCreateOptionsMenu is not called and the web, call and share actions
        // never appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_detail_exchangers, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            R.id.action_web -> {
                try {
                    // Any failure to start the browser, such as no app handling the URI, is caught
                    // and only printed.
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return true
            }
            R.id.action_call -> {
                val intent = Intent(Intent.ACTION_CALL)
                intent.data = Uri.parse("tel:$tel")
                // ACTION_CALL needs the CALL_PHONE runtime permission; when it is missing, it is
                // requested with request code 1 and no call is placed on this tap.
                if (ActivityCompat.checkSelfPermission(
                        mActivity,
                        Manifest.permission.CALL_PHONE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        mActivity,
                        arrayOf(Manifest.permission.CALL_PHONE),
                        1
                    )
                } else {
                    try {
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return true
                }
            }
            R.id.action_share -> {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.type = "text/plain"
                // If symbols is null or has no entry for the country, the nullable toString yields
                // the text "null".
                val symbol: String =
                    mActivity.symbols?.get(mActivity.currentCountry).toString()
                var shareBody = "$bankName:\n"
                // Example: code ["USD", ""], buy ["450", ""], sell ["455", ""] and symbol S give
                // the line "USD: 450 S - 455 S"; buy and sell must be at least as long as code.
                for (i in code!!.indices) {
                    if (code!![i] != "") shareBody += code!![i] + ": " + buy!![i] + " " + symbol + " - " + sell!![i] + " " + symbol + "\n"
                }
                shareBody += "\n" + Constant.shareUrl + mActivity.packageName
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject/Title")
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                startActivity(Intent.createChooser(sendIntent, ""))
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Makes the activity rebuild its menu so this fragment's actions are dropped.
        mActivity.invalidateOptionsMenu()
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mView = inflater.inflate(R.layout.fragment_detail_exchangers, container, false)
        // Missing keys leave the fields null, and a null code, buy or sell later fails at the !!
        // uses.
        val args = this.arguments
        if (args != null) {
            bankName = args.getString("BankName")
            tel = args.getString("Tel")
            url = args.getString("URL")
            date = args.getString("Date")
            code = args.getStringArrayList("Code")
            buy = args.getStringArrayList("Buy")
            sell = args.getStringArrayList("Sell")
        }
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tinyDB = TinyDB(mActivity)
        // Refreshed before initViews because the logo URL and the adapter both read
        // currentCountry.
        mActivity.currentCountry = tinyDB.getString(Constant.CURRENT_COUNTRY)
        initViews()
    }

    private fun initViews() {
        requireView().findViewById<TextView>(R.id.txtName).text = bankName
        setDate()
        setLogo()
        initRV()

        if (mActivity.rewardedOn)
            loadNative(mActivity)
    }

    private fun initRV() {
        // Reparsed on every call, including the rebuild that insertAds triggers.
        mActivity.symbols = Constant.parseSymbols(mActivity)
        mActivity.names = Constant.parseNames(mActivity)

        requireView().findViewById<RecyclerView>(R.id.rvDetailExchanger).layoutManager =
            LinearLayoutManager(mActivity)
        // A new adapter is built on every call rather than notifying the old one; it receives the
        // live lists.
        requireView().findViewById<RecyclerView>(R.id.rvDetailExchanger).adapter =
            DetailExchangersAdapter(
                code,
                buy,
                sell,
                mActivity.symbols!!,
                mActivity.names!!,
                mActivity.currentCountry,
                mNativeAds,
                mActivity
            )
    }

    private fun setLogo() {
        val host = URL(url).host
        val logoName = host.substringAfter("www.").substringBefore(".")
        Glide.with(mActivity)
            .load(
                "https://www.logo-host.example/img/" + mActivity.currentCountry
                        + "/" + logoName + ".png"
            )
            .into(requireView().findViewById<ImageView>(R.id.imgLogo))
    }

    private fun setDate() {
        // The input format has no zone field, so sdf's time zone decides how it is read.
        val sdf = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss",
            Locale.getDefault()
        )
        val newSdf = SimpleDateFormat(
            "dd.MM.yyyy', 'HH:mm",
            Locale.getDefault()
        )
        // The timestamp is read as GMT and shown in the device's zone as "dd.MM.yyyy, HH:mm".
        sdf.timeZone = TimeZone.getTimeZone("Etc/GMT")
        newSdf.timeZone = TimeZone.getDefault()

        var date: Date? = null
        try {
            date = sdf.parse(this.date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // On a ParseException, txtDate keeps its layout text.
        if (date != null) {
            requireView().findViewById<TextView>(R.id.txtDate).text = newSdf.format(date)
        }
    }

    fun loadNative(context: Context) {
        val builder = AdLoader.Builder(context, Ads.getNativeAdsId(context))
        // adLoader is assigned before loadAd runs, so the !! in this callback refers to the built
        // loader.
        adLoader = builder.forNativeAd { ad: NativeAd ->
            Log.e("onAdLoaded", "Loaded")
            mNativeAds.add(ad)
            // isLoading is false once the whole request has finished, so rows are inserted once
            // per batch rather than once per ad.
            if (!adLoader!!.isLoading) {
                insertAds(mNativeAds)
            }
        }.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                Log.e("adError", loadAdError.message + "\n" + loadAdError.responseInfo)
                Log.e(
                    "MainActivity", "The previous native ad failed to load. Attempting to"
                            + " load another."
                )
                // Retries at most three times, once the loader has finished loading.
                retryCount++
                if (adLoader != null && !adLoader!!.isLoading &&
                    retryCount <= 3
                )
                    adLoader!!.loadAd(AdRequest.Builder().build())
            }
        }).build()
        adLoader!!.loadAd(AdRequest.Builder().build())
    }

    /**
     * Appends one empty entry to each parallel list, however many ads arrived.
     */
    private fun insertAds(ads: List<NativeAd>) {
        if (ads.isEmpty()) {
            return
        }
        val idx = code!!.size
        code!!.add(idx, "")
        buy!!.add(idx, "")
        sell!!.add(idx, "")
        // The rebuild happens only while the fragment is attached, because initRV uses requireView
        // and mActivity state.
        if (isAdded) initRV()
    }
}
