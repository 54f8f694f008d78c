/*
 * Shows the resource price list and offers a share action from the options menu. The list comes
 * from MainActivity's cached resourcesList when that is not empty; otherwise it is fetched through
 * ResourcesViewModel with the refresh spinner shown. The LiveData observer stores each result both
 * in the activity cache and in this fragment, then rebuilds the adapter. The share text is built
 * from the same resources field, so it holds only the title and link until data has arrived. The
 * host must be a MainActivity, or the cast in onCreate fails.
 */
package kz.ab.exchangerateuniversal.ui.resources

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.fragment_resources.*
import kz.ab.exchangerateuniversal.MainActivity
import kz.ab.exchangerateuniversal.R
import kz.ab.exchangerateuniversal.model.ResourcesModel
import kz.ab.exchangerateuniversal.utils.Constant

class ResourcesFragment : Fragment() {
    private lateinit var viewModel: ResourcesViewModel
    private lateinit var mActivity: MainActivity
    /**
     * This is the list both shown and shared. It stays empty until the cache or the observer fills
     * it.
     */
    var resources: List<ResourcesModel> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = context as MainActivity
        setHasOptionsMenu(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_share -> {
                var text = "${getString(R.string.s_resources)}\n"
                // Each resource adds one line, for example "Oil - 70 $".
                for (resource in resources) text += "${resource.name} - ${resource.value} $\n"
                // The link is Constant.shareUrl followed directly by the app's package name.
                text += "\n${Constant.shareUrl}${mActivity.packageName}"

                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject/Title")
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text)
                startActivity(Intent.createChooser(sharingIntent, ""))
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Rebuilding the activity's menu here drops the share item this fragment added.
        mActivity.invalidateOptionsMenu()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_resources, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view model is scoped to this fragment and must exist before onViewCreated, which may
        // call it at once.
        viewModel = ViewModelProvider(this).get(ResourcesViewModel::class.java)
        return inflater.inflate(R.layout.fragment_resources, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A cached list skips the request. Otherwise the spinner is turned on by hand, because
        // setting isRefreshing does not call the refresh listener.
        if (mActivity.resourcesList.isNotEmpty()) {
            resources = mActivity.resourcesList
            setAdapter()
        } else {
            swipeResourcesRefreshLayout.isRefreshing = true
            viewModel.getResources("https://www.rates-api.example/api/resources/resources.json")
        }
        initViews()
    }

    private fun initViews() {
        swipeResourcesRefreshLayout.setOnRefreshListener {
            viewModel.getResources("https://www.rates-api.example/api/resources/resources.json")
        }

        // The observer is tied to the view lifecycle, so it stops when the view is destroyed. On a
        // new view it is given the latest value again and rebuilds the adapter.
        viewModel.resourcesLiveData.observe(viewLifecycleOwner, { resources ->
            swipeResourcesRefreshLayout.isRefreshing = false
            mActivity.resourcesList = resources
            this.resources = resources
            setAdapter()
        })
    }

    /**
     * Each call creates a new layout manager and adapter, because the adapter has no way to take a
     * new list.
     */
    private fun setAdapter() {
        rvResources.apply {
            layoutManager = LinearLayoutManager(requireContext())
            setHasFixedSize(true)
            adapter = ResourcesAdapter(this@ResourcesFragment.resources, mActivity)
        }
    }
}
