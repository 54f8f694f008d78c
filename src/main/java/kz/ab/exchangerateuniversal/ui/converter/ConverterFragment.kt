/*
 * Converts an amount in the stored home currency into the user's favourite fiat and crypto
 * currencies and lists the results in a reorderable, swipeable list. On view creation,
 * setMainCurrency shows the home currency, setEtSumBehavior wires the amount field, and the rates
 * come either from MainActivity or from ConverterViewModel. createConverterModel then turns the
 * rates into ConverterModel rows and setAdapter attaches them. After that, the text watcher
 * recomputes row sums whenever the amount changes. The adapter reports back through onSetPosition
 * and onRemoveItem, and the isMainSumChange flag decides whether the amount field or a single row
 * is the source of the change.
 */
package kz.ab.exchangerateuniversal.ui.converter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import github.nisrulz.recyclerviewhelper.RVHAdapter
import github.nisrulz.recyclerviewhelper.RVHItemTouchHelperCallback

import java.text.DecimalFormat

import kz.ab.exchangerateuniversal.MainActivity
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.model.ConverterModel
import kz.ab.exchangerateuniversal.model.CryptoModel
import kz.ab.exchangerateuniversal.model.ExchangerateModel
import kz.ab.exchangerateuniversal.utils.Constant
import kz.ab.exchangerateuniversal.utils.TinyDB

/**
 * Hosts the converter screen and acts as the adapter's Callback. Rates, crypto, symbols, names and
 * the current country live on MainActivity, so they are shared with other screens of that
 * activity.
 */
@Suppress("DEPRECATION")
class ConverterFragment() : Fragment(), ConverterAdapter.Callback {

    /**
     * Set in onCreate by casting the context, so the fragment only works when attached to
     * MainActivity.
     */
    private lateinit var mActivity: MainActivity
    private lateinit var viewModel: ConverterViewModel
    var adapter: ConverterAdapter? = null
    /**
     * True only while the user edits the home-currency amount after tapping the overlay view; the
     * focus listener clears it when the field loses focus.
     */
    var isMainSumChange: Boolean = false
    /**
     * Sum and code last reported by the adapter through onSetPosition; the text watcher copies
     * this sum into the matching row when the amount field is not being edited.
     */
    var currentItemSum: String = ""
    var currentCode: String? = ""

    /**
     * Rows shown in the list: only the favourite currencies, in rate order, fiat first and then
     * crypto. The same list object is handed to the adapter.
     */
    var mConverterItems = mutableListOf<ConverterModel>()
    private var favCurrency: MutableList<String>? = mutableListOf<String>()
    var exchangeRates: List<ExchangerateModel> = mutableListOf<ExchangerateModel>()
    var crypto: List<CryptoModel> = mutableListOf<CryptoModel>()
    /**
     * Every fiat and crypto row built by createConverterModel, favourites or not.
     */
    var allConverterItems = mutableListOf<ConverterModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = context as MainActivity
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_converter, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id: Int = item.itemId
        // The keyboard is hidden before either menu action runs.
        mActivity.hideKeyboard()
        if (id == R.id.action_edit) {
            try {
                // Navigation errors are caught and printed rather than crashing the screen.
                view?.findNavController()?.navigate(R.id.action_navigation_converter_to_converterFavoriteFragment)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return true
        } else if (id == R.id.action_share) {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            // The shared text is a title line, then "<amount> <country code>:", then one "=<sum>
            // <code>" line per shown row, then the share URL followed by this app's package name.
            var shareBody = getString(R.string.s_exchange_rates) + '\n' +
                    "${requireView().findViewById<AppCompatEditText>(R.id.etMainSum).text} ${mActivity.currentCountry}:\n"
            for (rate in mConverterItems) {
                shareBody += "=${rate.sum} ${rate.code}\n"
            }
            shareBody += '\n' + Constant.shareUrl + mActivity.packageName
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject/Title")
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
            startActivity(Intent.createChooser(shareIntent, ""))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Asks the activity to rebuild its options menu once this fragment, which inflated
        // menu_converter, is destroyed.
        mActivity.invalidateOptionsMenu()
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view model is scoped to this fragment, so its LiveData is tied to the fragment
        // instance.
        viewModel = ViewModelProvider(this).get(ConverterViewModel::class.java)
        return inflater.inflate(R.layout.fragment_converter_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    private fun initViews() {
        // setMainCurrency must run first because it stores the currentCountry that the favourites
        // lookup and the rate URL both read.
        setMainCurrency()
        setEtSumBehavior()
        favCurrency = Constant.getSavedConverterCurrencies(
            mActivity,
            mActivity.currentCountry
        )
        exchangeRates = mActivity.exchangeRates
        crypto = mActivity.crypto
        // Rates already held by the activity are reused; only an empty list triggers a network
        // fetch.
        if (exchangeRates.isEmpty()) {
            viewModel.getRates("https://rates.example/api/NB/" + mActivity.currentCountry + ".json")
            // The rates observer only stores the list, and the crypto observer builds the rows.
            // The list is therefore built when crypto arrives, using whatever rates have been
            // stored by then.
            viewModel.ratesLiveData.observe(viewLifecycleOwner, { list ->
                mActivity.exchangeRates = list
                exchangeRates = list
            })
            viewModel.cryptoLiveData.observe(viewLifecycleOwner, { crypto ->
                mActivity.crypto = crypto
                this.crypto = crypto
                createConverterModel()
            })
        } else {
            createConverterModel()
        }
    }

    /**
     * Rebuilds both row lists from scratch and resets the amount to "0". On first load the adapter
     * is still null, so the text watcher ignores that reset.
     */
    private fun createConverterModel() {
        val etMainSum = requireView().findViewById<AppCompatEditText>(R.id.etMainSum)
        etMainSum.setText("0")
        allConverterItems.clear()
        mConverterItems.clear()
        for (i in 0 until exchangeRates.size) {
            val converterModel = ConverterModel()
            converterModel.code = exchangeRates[i].code
            // Value per one unit, for example value "453,20" with amount "1" gives 453.2, stored
            // as "453.2000". The locale may give "453,2000", which later parsing handles by
            // replacing ','. Either !! throws if the rate lacks a value or amount.
            val value = exchangeRates[i].value!!.replace(',', '.').toDouble() /
                    exchangeRates[i].amount!!.replace(',', '.').toDouble()
            converterModel.value = String.format("%.4f", value)
            converterModel.fullname = mActivity.names?.get(converterModel.code)
            converterModel.imageres = "https://www.rates.example/img/${exchangeRates[i].code}.png"
            converterModel.sum = "0"
            allConverterItems.add(converterModel)
            // The row is always added to allConverterItems, and to the shown list only if its code
            // is a saved favourite. A null code throws here.
            val isSelected = favCurrency?.contains(exchangeRates[i].code!!) ?: false
            if (isSelected) {
                mConverterItems.add(converterModel)
            }
        }
        for (i in 0 until crypto.size) {
            val converterModel = ConverterModel()
            converterModel.code = crypto[i].code
            // Crypto value divided by its amount (1.0 if missing) and multiplied by the raw USD
            // rate. For example, value "2", no amount and USD "450" gives 900.0000.
            val value = crypto[i].value!!.replace(',', '.').toDouble() /
                    (crypto[i].amount?.replace(',', '.')?.toDouble() ?: 1.0) *
                    (getUSDValue()?.replace(',', '.')?.toDouble() ?: 1.0)
            converterModel.value = String.format("%.4f", value)
            converterModel.fullname = crypto[i].name
            converterModel.imageres = crypto[i].urlImage
            converterModel.sum = "0"
            allConverterItems.add(converterModel)
            val isSelected = favCurrency?.contains(crypto[i].code!!) ?: false
            if (isSelected) {
                mConverterItems.add(converterModel)
            }
        }
        setAdapter()
    }

    private fun setAdapter() {
        // The adapter gets the shown list, the favourites, the amount field and this fragment as
        // callback. favCurrency!! throws if the favourites lookup returned null.
        adapter = ConverterAdapter(mConverterItems, favCurrency!!, requireView().findViewById(R.id.etMainSum), mActivity, this, mActivity.currentCountry)
        val callback: ItemTouchHelper.Callback =
                RVHItemTouchHelperCallback(adapter as RVHAdapter, true, true, true)
        requireView().findViewById<RecyclerView>(R.id.rvConverter).layoutManager = LinearLayoutManager(mActivity)
        requireView().findViewById<RecyclerView>(R.id.rvConverter).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvConverter).adapter = adapter
        ItemTouchHelper(callback).attachToRecyclerView(requireView().findViewById(R.id.rvConverter))
    }

    /**
     * Returns the USD rate's raw value, not divided by its amount, or "1" when no USD rate is
     * loaded. With "1", crypto values stay unconverted.
     */
    private fun getUSDValue() : String? {
        exchangeRates.forEach {
            if (it.code == "USD") {
                return it.value
            }
        }
        return "1"
    }

    private fun setMainCurrency() {
        val tinyDB = TinyDB(mActivity)
        // The !! throws if no country is stored under Constant.CURRENT_COUNTRY.
        val savedCountry: String = tinyDB.getString(Constant.CURRENT_COUNTRY)!!
        mActivity.currentCountry = savedCountry
        // Symbols and names are reparsed every time the view is created and stored on the activity
        // for other screens.
        mActivity.symbols = Constant.parseSymbols(mActivity)
        mActivity.names = Constant.parseNames(mActivity)
        Glide.with(mActivity)
                .load("https://www.rates.example/img/" + mActivity.currentCountry + ".png")
                .into(requireView().findViewById(R.id.imgCurrency))
        requireView().findViewById<TextView>(R.id.txtCode).text = mActivity.currentCountry
        requireView().findViewById<TextView>(R.id.txtName).text =
                mActivity.names?.get(mActivity.currentCountry) ?: ""
    }

    private fun setEtSumBehavior() {
        // The overlay view covers the amount field. Tapping it starts a home-amount edit: the flag
        // is set, the overlay is hidden, the text is reset to "0", the cursor is moved to the end
        // and the keyboard is requested.
        requireView().findViewById<View>(R.id.viewToClick).setOnClickListener {
            isMainSumChange = true
            requireView().findViewById<View>(R.id.viewToClick).visibility = View.INVISIBLE
            requireView().findViewById<AppCompatEditText>(R.id.etMainSum).setText("0")
            requireView().findViewById<AppCompatEditText>(R.id.etMainSum).requestFocus()
            val textLength =
                requireView().findViewById<AppCompatEditText>(R.id.etMainSum).text?.length
            if (textLength != null) {
                requireView().findViewById<AppCompatEditText>(R.id.etMainSum)
                    .setSelection(textLength)
            }
            try {
                val imm = mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(requireView().findViewById<AppCompatEditText>(R.id.etMainSum), InputMethodManager.SHOW_IMPLICIT)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        requireView().findViewById<AppCompatEditText>(R.id.etMainSum).onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) {
                    requireView().findViewById<AppCompatEditText>(R.id.etMainSum).setTextColor(
                        ContextCompat.getColor(
                            mActivity,
                            R.color.black
                        )
                    )
                    requireView().findViewById<View>(R.id.viewToClick).visibility = View.VISIBLE
                    isMainSumChange = false
                } else {
                    if (!isMainSumChange) {
                        return@OnFocusChangeListener
                    }
                    requireView().findViewById<AppCompatEditText>(R.id.etMainSum).setText("0")
                    requireView().findViewById<AppCompatEditText>(R.id.etMainSum).setTextColor(
                        ContextCompat.getColor(
                            mActivity,
                            R.color.colorGreen
                        )
                    )
                    // move cursor to the end of the text
                    val textLength =
                        requireView().findViewById<AppCompatEditText>(R.id.etMainSum).text?.length
                    if (textLength != null) {
                        requireView().findViewById<AppCompatEditText>(R.id.etMainSum)
                            .setSelection(textLength)
                    }
                    try {
                        val imm =
                            mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.showSoftInput(
                            requireView().findViewById(R.id.etMainSum),
                            InputMethodManager.SHOW_IMPLICIT
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        requireView().findViewById<AppCompatEditText>(R.id.etMainSum).setOnKeyListener { v, keyCode, event ->
            return@setOnKeyListener if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                try {
                    val imm =
                        mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(
                        requireView().findViewById<AppCompatEditText>(R.id.etMainSum).windowToken,
                        0
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                true
            } else {
                false
            }
        }
        requireView().findViewById<AppCompatEditText>(R.id.etMainSum).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Ignores changes made before setAdapter has built the adapter, such as the first
                // "0" set in createConverterModel.
                if (adapter == null) return
                // DecimalFormat gives up to four decimals, for example 2.20653 becomes "2.2065".
                val df = DecimalFormat("##0.0000")
                if (isMainSumChange) {
                    requireView().findViewById<AppCompatEditText>(R.id.etMainSum).setTextColor(
                        ContextCompat.getColor(
                            mActivity,
                            R.color.colorGreen
                        )
                    )
                } else {
                    requireView().findViewById<AppCompatEditText>(R.id.etMainSum).setTextColor(
                        ContextCompat.getColor(
                            mActivity,
                            R.color.black
                        )
                    )
                }
                // The loop runs once per adapter row and indexes mConverterItems, so the adapter
                // count must match that list.
                for (i in 0 until adapter!!.itemCount) {
                    if (isMainSumChange) {
                        // drop a leading zero unless it starts a decimal fraction
                        if (requireView().findViewById<AppCompatEditText>(R.id.etMainSum).text.toString().length > 1 && requireView().findViewById<AppCompatEditText>(R.id.etMainSum).text.toString().substring(0,1) == "0" && requireView().findViewById<AppCompatEditText>(R.id.etMainSum).text.toString().substring(1,2) != ".") {
                            requireView().findViewById<AppCompatEditText>(R.id.etMainSum).setText(requireView().findViewById<AppCompatEditText>(R.id.etMainSum).text.toString().substring(1))
                            requireView().findViewById<AppCompatEditText>(R.id.etMainSum).setSelection(requireView().findViewById<AppCompatEditText>(R.id.etMainSum).text!!.length)
                        }
                    }
                    // This condition reduces to "not editing the home amount and this row's code
                    // equals currentCode". That row takes the sum reported by the adapter. Every
                    // other row falls to the else branch and is recomputed from the amount field.
                    if (!isMainSumChange && (isMainSumChange || currentCode == mConverterItems[i].code)) {
                        if (!isMainSumChange && currentCode == mConverterItems[i].code) {
                            mConverterItems[i].sum = currentItemSum
                            if (adapter!!.onBind != null) {
                                if (!adapter!!.onBind!!) {
                                    adapter!!.notifyItemChanged(i)
                                }
                            }
                        }
                    } else {
                        // An empty field is replaced with "0" and every row sum becomes "0"; the
                        // replacement text fires this watcher again.
                        if (requireView().findViewById<AppCompatEditText>(R.id.etMainSum).text.toString() != "") {
                            if (requireView().findViewById<AppCompatEditText>(R.id.etMainSum).text.toString() != "0"){
                                // Row sum is main sum divided by the row's value, e.g. 1000 /
                                // 453.2000 = 2.2065; the format output has ',' replaced so later
                                // parsing and sharing see a '.' separator. A lone "." counts as 0.
                                mConverterItems[i].sum =
                                    df.format(
                                        (requireView().findViewById<AppCompatEditText>(R.id.etMainSum).getText().toString().replace(
                                            ',',
                                            '.'
                                        ).toDoubleOrNull() ?: 0.0) / mConverterItems[i].value!!.replace(
                                            ',',
                                            '.'
                                        ).toDouble()
                                    ).replace(',', '.')
                            } else {
                                mConverterItems[i].sum = "0"
                            }
                        } else {
                            requireView().findViewById<AppCompatEditText>(R.id.etMainSum)
                                .setText("0")
                            requireView().findViewById<AppCompatEditText>(R.id.etMainSum)
                                .setSelection(requireView().findViewById<AppCompatEditText>(R.id.etMainSum).text!!.length)
                            mConverterItems[i].sum = "0"
                        }
                        // Rows are refreshed only when the adapter's onBind flag is non-null and
                        // false. The post queues the notification on the RecyclerView instead of
                        // issuing it inside this watcher.
                        if (adapter!!.onBind != null) {
                            if (!adapter!!.onBind!!) {
                                requireView().findViewById<RecyclerView>(R.id.rvConverter)
                                    .post { adapter!!.notifyItemChanged(i) }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Called by the adapter with the sum and code of the row being edited. The next amount-field
     * change uses them to update that row.
     */
    override fun onSetPosition(sum: String, code: String?) {
        currentItemSum = sum
        currentCode = code
    }

    override fun onRemoveItem(position: Int) {
        // Removing from mConverterItems also shrinks the list the adapter was built with. The
        // notification keeps the RecyclerView in step with that removal.
        mConverterItems.removeAt(position)
        adapter?.notifyItemRemoved(position)
    }

}
