/*
 * Shows a live exchange-rate chart in a WebView for a pair formed from a chosen currency code and
 * the activity's current country currency, with a round flag for the chosen code as a toolbar
 * icon. onViewCreated loads the chart for currentCode (USD at start) and fills codes from
 * getCodes. The menu action opens a dialog listing those codes' names, and onItemClicked maps the
 * clicked position back into codes, then reloads the flag and the chart. The flag is loaded by
 * Glide into the menu item stored in onPrepareOptionsMenu. The WebView client's page events and
 * pull-to-refresh drive the refresh spinner.
 */
package kz.ab.exchangerateuniversal.ui.tradingchart

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import kz.ab.exchangerateuniversal.MainActivity
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.ui.exchangers.ExchangersSortDialogFragment

class TradingChartFragment : Fragment(), ExchangersSortDialogFragment.Listener {

    /**
     * Set in onCreate by casting the context, so this fragment must be hosted by MainActivity or
     * the cast throws ClassCastException.
     */
    private lateinit var mActivity: MainActivity
    /**
     * Empty until onViewCreated; its order must match the name list built for the dialog, since
     * onItemClicked indexes it by dialog position.
     */
    private var codes = listOf<String>()
    /**
     * Base currency of the charted pair; the quote currency is currentCountry, so USD with KZT
     * gives the symbol FX_IDC:USDKZT.
     */
    private var currentCode = "USD"
    /**
     * Assigned in onPrepareOptionsMenu; loadFlagIcon writes to it when the image arrives, so the
     * menu must have been prepared by then.
     */
    private lateinit var item: MenuItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = requireContext() as MainActivity
        setHasOptionsMenu(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_change -> {
                // A code with no name is shown as the code, so the dialog positions match codes.
                val names = codes.map { code -> mActivity.names?.get(code) ?: code }
                // Clicks in this dialog arrive in onItemClicked with the position in names.
                ExchangersSortDialogFragment.newInstance(ArrayList(names), "ex_currency_type")
                    .show(childFragmentManager, "dialog")
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Asks the activity to rebuild its options menu as this fragment goes away.
        mActivity.invalidateOptionsMenu()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_tradingchart, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Runs each time the menu is prepared, so the flag is requested again on every
        // preparation.
        item = menu.findItem(R.id.action_change)
        loadFlagIcon()
        super.onPrepareOptionsMenu(menu)
    }

    private fun loadFlagIcon() {
        // Tied to this fragment's lifecycle, so the request is dropped when the fragment is
        // destroyed; circleCrop makes the icon round.
        Glide.with(this)
            .load("https://www.kursyvalut.info/img/${currentCode}.png")
            .apply(RequestOptions().circleCrop())
            .into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    // The same image serves the pressed, checked and default states; the empty
                    // state set is added last because a StateListDrawable uses the first state
                    // that matches, and an empty set matches any state.
                    val stateListDrawable = StateListDrawable()

                    stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), resource)
                    stateListDrawable.addState(intArrayOf(android.R.attr.state_checked), resource)
                    stateListDrawable.addState(intArrayOf(), resource)

                    // Replaces the icon only once the image has loaded, and makes the item visible
                    // at the same time.
                    item.icon = stateListDrawable
                    item.isVisible = true
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    // A cleared load leaves the current icon in place.
                    return
                }
            })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_trading_chart, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Built from currentCode and currentCountry; onItemClicked builds the same string, so a
        // change to the query must be made in both places.
        val url =
            "https://prod-frontend-proxy.tradingview.com/widgetembed/?symbol=FX_IDC:${currentCode}${mActivity.currentCountry}" +
                "&interval=3&saveimage=0&toolbarbg=f1f3f6&studies=&hideideas=1&theme=White&style=1&timezone=Europe%2FMoscow" +
                "&studies_overrides=%7B%7D&overrides=%7B%7D&enabled_features=%5B%5D&disabled_features=%5B%5D&locale=ru" +
                "&utmsource=www.sberometer.ru&utmmedium=www.sberometer.ru/forex-now.php"
        startWebView(requireView().findViewById(R.id.wvTradingChart), url)

        val swipeRefreshLayout: SwipeRefreshLayout =
            requireView().findViewById(R.id.swipeTradingChartRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener {
            // Reloads the page shown now, which is the pair picked last.
            val webView = requireView().findViewById<WebView>(R.id.wvTradingChart)
            // webView.url can be null before any page has loaded, in which case the first chart
            // URL is used.
            startWebView(webView, webView.url ?: url)
        }

        // Filled after the first load starts; the menu dialog reads it.
        codes = getCodes()
    }

    /**
     * Returns a fixed list for each country currency, for example ten codes including RUB for AMD;
     * any currency not matched gives just USD.
     */
    private fun getCodes(): List<String> {
        val listOfCodes = ArrayList<String>()

        when (mActivity.currentCountry) {
            "RUB" -> {
                listOfCodes.addAll(
                    arrayListOf(
                        "USD",
                        "EUR",
                        "GBP",
                        "CNY",
                        "JPY",
                        "CHF",
                        "AUD",
                        "CAD",
                        "BRL",
                        "MYR",
                        "PLN",
                        "SEK",
                        "SGD"
                    )
                )
            }
            "KZT" -> {
                listOfCodes.addAll(arrayListOf("USD", "EUR", "GBP", "CNY", "JPY", "CHF", "CAD"))
            }
            "KGS" -> {
                listOfCodes.addAll(arrayListOf("USD", "EUR", "GBP", "CNY", "JPY", "CHF", "CAD"))
            }
            "UZS" -> {
                listOfCodes.addAll(arrayListOf("USD", "EUR", "GBP", "CNY", "JPY", "CHF", "CAD"))
            }
            "TJS" -> {
                listOfCodes.addAll(
                    arrayListOf(
                        "USD",
                        "EUR",
                        "GBP",
                        "CNY",
                        "JPY",
                        "CHF",
                        "CAD",
                        "AUD"
                    )
                )
            }
            "GEL" -> {
                listOfCodes.addAll(arrayListOf("USD", "EUR", "GBP", "CNY", "JPY", "CHF", "CAD"))
            }
            "MDL" -> {
                listOfCodes.addAll(arrayListOf("USD", "EUR", "GBP", "CNY", "JPY", "CHF", "CAD"))
            }
            "AZN" -> {
                listOfCodes.addAll(arrayListOf("USD", "EUR", "GBP", "CNY", "JPY", "CHF", "CAD"))
            }
            "TMT" -> {
                listOfCodes.addAll(
                    arrayListOf(
                        "USD",
                        "EUR",
                        "GBP",
                        "CNY",
                        "JPY",
                        "CHF",
                        "CAD",
                        "AUD"
                    )
                )
            }
            "UAH" -> {
                listOfCodes.addAll(arrayListOf("USD", "EUR", "GBP", "CNY", "JPY", "CHF", "CAD"))
            }
            "AMD" -> {
                listOfCodes.addAll(
                    arrayListOf(
                        "USD",
                        "EUR",
                        "RUB",
                        "GBP",
                        "CNY",
                        "JPY",
                        "CHF",
                        "CAD",
                        "AUD",
                        "SEK"
                    )
                )
            }
            "BYN" -> {
                listOfCodes.addAll(arrayListOf("USD", "EUR", "GBP", "CNY", "JPY", "CHF", "CAD"))
            }
            else -> {
                listOfCodes.addAll(arrayListOf("USD"))
            }
        }
        return listOfCodes
    }

    private fun startWebView(webView: WebView, url: String) {
        // Each call installs a fresh client, so isRedirected starts again at null for every load.
        webView.webViewClient = object : WebViewClient() {
            // Null until the first callback; true after a redirect or a finished page, false while
            // a page is loading.
            var isRedirected: Boolean? = null

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Sets the flag so that resource loads after a redirect do not show the spinner
                // until the next onPageStarted.
                view!!.loadUrl(url!!)
                isRedirected = true
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Marks a page load in progress so that onLoadResource turns the spinner on.
                isRedirected = false
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                // The spinner is switched on only while isRedirected is false; the ?. calls skip
                // the update when the fragment's view is already gone.
                if (isRedirected != null) if (!isRedirected!!) this@TradingChartFragment.view?.findViewById<SwipeRefreshLayout>(
                    R.id.swipeTradingChartRefreshLayout
                )?.isRefreshing = true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                try {
                    // Setting true stops later resource loads on a finished page from showing the
                    // spinner again.
                    isRedirected = true
                    this@TradingChartFragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipeTradingChartRefreshLayout)?.isRefreshing =
                        false
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Settings are applied before loadUrl so that the first load already uses them.
        webView.settings.domStorageEnabled = true
        webView.settings.javaScriptEnabled = true
        webView.settings.builtInZoomControls = true
        webView.loadUrl(url)
    }

    override fun onItemClicked(position: Int) {
        // position is an index into codes; a position outside it throws IndexOutOfBoundsException.
        currentCode = codes[position]
        loadFlagIcon()
        val url =
            "https://prod-frontend-proxy.tradingview.com/widgetembed/?symbol=FX_IDC:${currentCode}${mActivity.currentCountry}" +
                "&interval=3&saveimage=0&toolbarbg=f1f3f6&studies=&hideideas=1&theme=White&style=1&timezone=Europe%2FMoscow" +
                "&studies_overrides=%7B%7D&overrides=%7B%7D&enabled_features=%5B%5D&disabled_features=%5B%5D&locale=ru" +
                "&utmsource=www.sberometer.ru&utmmedium=www.sberometer.ru/forex-now.php"
        startWebView(requireView().findViewById(R.id.wvTradingChart), url)
    }

    /**
     * Intentionally empty; this screen has no sort types.
     */
    override fun onSortTypeClicked(position: Int) {

    }
}
