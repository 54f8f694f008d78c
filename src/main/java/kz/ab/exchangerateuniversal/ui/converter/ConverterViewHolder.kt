/*
 * Holds one converter row's views and wires the sum field so the row handles its own editing. A
 * tap on the overlay view hides the overlay, resets the sum to "0" and focuses the field. Focus
 * then recolours the text and raises the keyboard, and Enter hides the keyboard again. The colour
 * fields are read only when focus changes, so changing them takes effect at the next focus change.
 * textWatcher is held here but never set or attached in this class, and the RVHViewHolder
 * selection callbacks only print.
 */
package kz.ab.exchangerateuniversal.ui.converter

import android.content.Context
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import github.nisrulz.recyclerviewhelper.RVHViewHolder
import kz.ab.exchangerateuniversal.R

class ConverterViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(
        inflater.inflate(
            R.layout.fragment_converter_new_item, parent, false
        )
    ), RVHViewHolder {
    internal val imgCurrency: ImageView = itemView.findViewById(R.id.imgCurrency)
    internal val txtCode: TextView = itemView.findViewById(R.id.txtCode)
    internal val etSum: EditText = itemView.findViewById(R.id.etSum)
    internal val txtName: TextView = itemView.findViewById(R.id.txtName)
    internal val viewToClick: View = itemView.findViewById(R.id.viewToClick)
    /**
     * These are colour resource ids, not colour ints. The focus listener resolves them through
     * ContextCompat.getColor each time focus changes.
     */
    internal var colorGreen = R.color.colorGreen
    internal var colorBlack = R.color.black
    internal var textWatcher: TextWatcher? = null
    val context: Context

    init {
        context = itemView.context

        viewToClick.setOnClickListener {
            viewToClick.visibility = View.INVISIBLE
            // Setting "0" before focusing means each fresh tap starts from zero instead of editing
            // the previous sum. Hiding the overlay lets later taps reach etSum directly until
            // focus is lost.
            etSum.setText("0")
            etSum.requestFocus()
            // Puts the cursor after the last character, for example at index 1 after the "0".
            etSum.setSelection(etSum.text.length)
        }
        etSum.setOnClickListener {
            etSum.requestFocus()
            etSum.setSelection(etSum.text.length)
        }
        // Focus drives the look. A focused field turns colorGreen and asks for the keyboard. On
        // losing focus it takes colorBlack and viewToClick shows again, so the next tap resets the
        // sum to "0".
        etSum.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                etSum.setTextColor(
                    ContextCompat.getColor(
                        context,
                        colorBlack
                    )
                )
                viewToClick.visibility = View.VISIBLE
            } else {
                etSum.setTextColor(
                    ContextCompat.getColor(
                        context,
                        colorGreen
                    )
                )
                etSum.setSelection(etSum.text.length)
                // If getting or casting the service throws, the error is only printed. The colour
                // and cursor changes have already happened, so focus still works, just without the
                // keyboard.
                try {
                    val imm =
                        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(etSum, InputMethodManager.SHOW_IMPLICIT)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Only an ENTER key-down is handled: it hides the keyboard and returns true to consume the
        // event. Every other key, and every key-up, returns false so the field keeps its normal
        // input.
        etSum.setOnKeyListener { _, keyCode, keyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {

                    KeyEvent.KEYCODE_ENTER -> {
                        try {
                            val imm =
                                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(etSum.windowToken, 0)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        return@setOnKeyListener true
                    }
                }
            }
            false
        }


    }

    override fun onItemSelected(actionstate: Int) {
        println("Item is selected")
    }

    override fun onItemClear() {
        println("Item is unselected")
    }
}
