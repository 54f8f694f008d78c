package kotlinx.android.synthetic.main.fragment_crypto

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kz.ab.exchangerateuniversal.R

// The synthetic views of fragment_crypto that CryptoFragment uses, written by hand in place of the
// generated ones: each is the view of the same id in the fragment's view.

val Fragment.swipeCryptoRefreshLayout: SwipeRefreshLayout
    get() = requireView().findViewById(R.id.swipeCryptoRefreshLayout)

val Fragment.rvCrypto: RecyclerView
    get() = requireView().findViewById(R.id.rvCrypto)
