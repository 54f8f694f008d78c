package kotlinx.android.synthetic.main.fragment_resources

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kz.ab.exchangerateuniversal.R

// The synthetic views of fragment_resources that ResourcesFragment uses, written by hand in place
// of the generated ones: each is the view of the same id in the fragment's view.

val Fragment.swipeResourcesRefreshLayout: SwipeRefreshLayout
    get() = requireView().findViewById(R.id.swipeResourcesRefreshLayout)

val Fragment.rvResources: RecyclerView
    get() = requireView().findViewById(R.id.rvResources)
