/*
 * Supplies view models to the organizer screens from one lazily built shared factory, and hands
 * the organizer view model to the landscape UI factory.
 */
package yo.host.ui.landscape

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import landscape.organizer2.LandscapeUiViewModelFactory
import organizer.LandscapeOrganizerViewModel

class ViewModelFactory: ViewModelProvider.Factory {
    companion object {
        private val instanceLazy = lazy {
            ViewModelFactory()
        };

        fun getInstance(): ViewModelFactory = instanceLazy.value
    }

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass == LandscapeOrganizerViewModel::class.java) {
            return LandscapeUiViewModelFactory.getInstance().create(modelClass) as T
        }

        // Other classes need a public no-argument constructor, or getConstructor throws.
        return modelClass.getConstructor().newInstance()
    }
}
