/*
 * Shows a currency converter for the stored main currency: rows for fiat rates and crypto prices
 * are built from data cached on MainActivity, and the rates are fetched through ConverterViewModel
 * when that cache is empty. initViews decides between the cached and fetched paths,
 * setMainCurrency fills the header, and createConverterModel turns raw rates into rows.
 * setMainCurrency runs first in both paths because it loads the names map that
 * createConverterModel reads. The share menu item turns the visible rows into plain text, and the
 * edit item opens the favorites screen.
 */
package kz.ab.exchangerateuniversal.ui.converter

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import com.bumptech.glide.Glide
import kz.ab.exchangerateuniversal.MainActivity
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.model.ConverterModel
import kz.ab.exchangerateuniversal.model.CryptoModel
import kz.ab.exchangerateuniversal.model.ExchangerateModel
import kz.ab.exchangerateuniversal.utils.Constant
import kz.ab.exchangerateuniversal.utils.TinyDB

class ConverterNewFragment : Fragment() {
    private lateinit var viewModel: ConverterViewModel
    private lateinit var mActivity: MainActivity
    /**
     * Visible rows: the subset of allConverterItems whose code is in favCurrency, holding the same
     * ConverterModel instances rather than copies.
     */
    var mConverterItems: MutableList<ConverterModel> = ArrayList()
    var exchangeRates: List<ExchangerateModel> = ArrayList()
    var crypto: List<CryptoModel> = ArrayList()
    /**
     * When this is null, no row is ever added to mConverterItems, because the contains check
     * yields null, which is not true.
     */
    private var favCurrency: List<String>? = ArrayList()

    //convertermodel with ALL currencies
    var allConverterItems: MutableList<ConverterModel> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be MainActivity; the cast throws for any other host activity.
        mActivity = context as MainActivity
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_converter, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return if (id == R.id.action_edit) {
            view?.findNavController()
                ?.navigate(R.id.action_navigation_converter_to_converterFavoriteFragment)
            true
        } else if (id == R.id.action_share) {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            // The text is the title string, then a line such as "100 KZT:" built from the typed
            // sum and the main code, then "=sum code" for each visible row, then the store link
            // plus the package name.
            var shareBody = getString(R.string.s_exchange_rates) + '\n'
            shareBody += requireView().findViewById<AppCompatEditText>(R.id.etMainSum).text
                .toString() + " " + mActivity.currentCountry + ":\n"
            for (model: ConverterModel in mConverterItems) {
                shareBody += "=" + model.sum + " " + model.code + "\n"
            }
            shareBody += "\n" + Constant.shareUrl + mActivity.packageName
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject/Title")
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
            startActivity(Intent.createChooser(sharingIntent, ""))
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Asks the activity to rebuild its options menu while this fragment is being destroyed.
        mActivity.invalidateOptionsMenu()
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Scoped to this fragment, so the view model and its LiveData outlive view recreation.
        viewModel = ViewModelProvider(this).get(ConverterViewModel::class.java)
        return inflater.inflate(R.layout.fragment_converter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fragment instance returning from the back stack keeps its filled lists, so only the
        // header is refreshed and the rows are not rebuilt.
        if (mConverterItems.isEmpty()) initViews() else setMainCurrency()
    }

    private fun initViews() {
        favCurrency =
            Constant.getSavedConverterCurrencies(mActivity, mActivity.currentCountry)
        exchangeRates = mActivity.exchangeRates
        crypto = mActivity.crypto
        if (exchangeRates.isEmpty()) {
            setMainCurrency()
            viewModel.getRates("https://fxdata.example/api/NB/" + mActivity.currentCountry + ".json")
            // The rates observer only stores the data, and rows are built in the crypto observer.
            // If crypto arrives before rates, rows are built without fiat entries and with the USD
            // factor of 1.
            viewModel.ratesLiveData.observe(viewLifecycleOwner, Observer { rates ->
                mActivity.exchangeRates = rates
                exchangeRates = rates
            })
            viewModel.cryptoLiveData.observe(viewLifecycleOwner, Observer { cryptoList ->
                mActivity.crypto = cryptoList
                crypto = cryptoList
                createConverterModel()
            })
        } else {
            setMainCurrency()
            createConverterModel()
        }
    }

    private fun createConverterModel() {
        // Resets the entered amount to match the "0" sum given to every new row.
        requireView().findViewById<AppCompatEditText>(R.id.etMainSum).setText("0")
        allConverterItems.clear()
        mConverterItems.clear()


        var model: ConverterModel
        var i = 0
        val sizeRates: Int = exchangeRates.size
        if (sizeRates > 0) {
            do {
                model = ConverterModel()
                model.code = exchangeRates[i].code
                // Gives the price of one unit, for example value "5,2" with amount "100" becomes
                // 5.2 / 100 = 0.052, stored as "0.0520" (the decimal separator follows the default
                // locale). A null value or amount throws here.
                val rate: Double = java.lang.Double.valueOf(
                    exchangeRates[i].value!!.replace(',', '.')
                ) / java.lang.Double.valueOf(exchangeRates[i].amount!!.replace(',', '.'))
                model.value = String.format("%.4f", rate)
                model.fullname = mActivity.names?.get(exchangeRates[i].code)
                model.imageres = "https://www.fxdata.example/img/" + exchangeRates[i].code + ".png"
                model.sum = "0"
                allConverterItems.add(model)
                // The same model object goes into both lists, so a change made through one list
                // shows in the other.
                if (favCurrency?.contains(exchangeRates[i].code!!) == true) mConverterItems.add(model)
                i++
            } while (i < sizeRates)
        }
        var j = 0
        val sizeCrypto = crypto.size
        if (sizeCrypto > 0) {
            do {
                model = ConverterModel()
                // Example: value "30000", no amount (so 1), USD value "450,5" gives 30000 / 1 ×
                // 450.5 = 13515000.0000.
                model.code = crypto[j].code
                // crypto prices are converted through the USD rate
                model.value = String.format(
                    "%.4f", java.lang.Double.valueOf(
                        crypto[j].value!!.replace(',', '.')
                    ) / java.lang.Double.valueOf(
                        crypto[j].amount?.replace(
                            ',',
                            '.'
                        )?.toDouble() ?: 1.toDouble()
                    ) * java.lang.Double.valueOf(
                        getUSDValue()?.replace(',', '.')?.toDouble() ?: 1.toDouble()
                    )
                )
                model.fullname = crypto[j].name
                model.imageres = crypto[j].urlImage
                model.sum = "0"
                allConverterItems.add(model)
                if (favCurrency?.contains(crypto[j].code!!) == true) mConverterItems.add(model)
                j++
            } while (j < sizeCrypto)
        }
    }

    // returns "1" when no USD rate is loaded
    private fun getUSDValue(): String? {
        // Returns the first entry coded "USD".
        for (rate: ExchangerateModel in exchangeRates) {
            if (rate.code == "USD") {
                // This may be null when the USD entry has no value, and the caller then also falls
                // back to 1.
                return rate.value
            }
        }
        return "1"
    }

    private fun setMainCurrency() {
        val tinyDB = TinyDB(mActivity)
        // The current country is read again from TinyDB on each call, so a main currency saved
        // elsewhere takes effect when the view returns.
        mActivity.currentCountry = tinyDB.getString(Constant.CURRENT_COUNTRY)
        mActivity.symbols = Constant.parseSymbols(mActivity)
        mActivity.names = Constant.parseNames(mActivity)
        Glide.with(mActivity)
            .load("https://www.fxdata.example/img/" + mActivity.currentCountry + ".png")
            .into(
                requireView().findViewById<ImageView>(R.id.imgCurrency)
            )
        requireView().findViewById<TextView>(R.id.txtCode).text = mActivity.currentCountry
        // Shows an empty name when the names map is null or has no entry for the code.
        requireView().findViewById<TextView>(R.id.txtName).text =
            mActivity.names?.get(mActivity.currentCountry) ?: ""
    }
}
