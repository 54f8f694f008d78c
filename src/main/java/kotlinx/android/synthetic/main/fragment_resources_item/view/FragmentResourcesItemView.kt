package kotlinx.android.synthetic.main.fragment_resources_item.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kz.ab.exchangerateuniversal.R

// The synthetic views of fragment_resources_item that ResourcesAdapter uses, written by hand in
// place of the generated ones: each is the child of the same id of the row view.

val View.txtValue: TextView
    get() = findViewById(R.id.txtValue)

val View.txtChange: TextView
    get() = findViewById(R.id.txtChange)

val View.imgIndex: ImageView
    get() = findViewById(R.id.imgIndex)
