package viewmodel

import androidx.lifecycle.ViewModel

/**
 * A screen's view model: disposed once, when its screen is gone for good (or the Android view model is cleared);
 * subclasses free what they hold in onDispose().
 */
abstract class BaseViewModel : ViewModel() {
    var isDisposed = false
        private set

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        onDispose()
    }

    protected abstract fun onDispose()

    override fun onCleared() = dispose()
}
