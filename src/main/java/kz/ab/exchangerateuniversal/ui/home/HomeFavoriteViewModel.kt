package kz.ab.exchangerateuniversal.ui.home

import androidx.lifecycle.ViewModel

/**
 * The converter favourites screen creates this but keeps its data on the activity.
 */
class HomeFavoriteViewModel : ViewModel()
