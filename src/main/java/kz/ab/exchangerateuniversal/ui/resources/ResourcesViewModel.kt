/*
 * Loads a list of resources from a URL the caller gives, on the IO dispatcher, and publishes it
 * through resourcesLiveData.
 */
package kz.ab.exchangerateuniversal.ui.resources

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.ab.exchangerateuniversal.model.ResourcesModel
import kz.ab.exchangerateuniversal.network.Apifactory
import kz.ab.exchangerateuniversal.network.ExchangeRateRepository

class ResourcesViewModel : ViewModel() {
    private val repository = ExchangeRateRepository(Apifactory.api)
    var resourcesLiveData = MutableLiveData<MutableList<ResourcesModel>>()
    /**
     * Holds the last list that loaded. A success replaces it rather than merging into it, and this
     * same instance is what gets posted.
     */
    private var resources: MutableList<ResourcesModel> = ArrayList()

    /**
     * Each call posts its own result when it finishes, so with overlapping calls the one that
     * finishes last wins, whatever order they were started in.
     */
    fun getResources(url: String) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // A failure keeps the previous list, empty at first.
                    resources = repository.getResources(url).toMutableList()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Posted even after a failure, so the refresh spinner stops.
            resourcesLiveData.postValue(resources)
        }
    }
}
