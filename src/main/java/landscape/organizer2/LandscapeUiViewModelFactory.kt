package landscape.organizer2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import core.AppInfo
import core.DebugFlags
import debug.DebugTarget
import organizer.LandscapeOrganizerViewModel

/**
 * Creates only the organizer view model, through its no-argument constructor. It sets the model's
 * debug flag from whether the debug flags match the app and debug target; any other class throws
 * an Error.
 */
class LandscapeUiViewModelFactory : ViewModelProvider.Factory {
    /**
     * Supplies the instance for the companion's lazy singleton.
     */
    private object FactoryInitializer : () -> LandscapeUiViewModelFactory {
        override fun invoke(): LandscapeUiViewModelFactory = LandscapeUiViewModelFactory()
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass == LandscapeOrganizerViewModel::class.java) {
            val result = modelClass.getConstructor().newInstance() as LandscapeOrganizerViewModel
            result.isDebug = DebugFlags.matches(AppInfo.get(), DebugTarget.get())
            return result as T
        }
        throw Error("Not implemented for " + modelClass.name)
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so every caller of factory or getInstance gets
         * the same single instance.
         */
        private val factoryLazy = lazy(FactoryInitializer)
        val factory: ViewModelProvider.Factory
            get() = factoryLazy.value

        fun getInstance(): ViewModelProvider.Factory = factory
    }
}
