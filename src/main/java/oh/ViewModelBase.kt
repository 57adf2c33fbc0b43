package oh

import androidx.lifecycle.ViewModel

/** A settings screen's view model; released once, when its screen goes or the model is cleared. */
abstract class ViewModelBase : ViewModel() {
    var isReleased = false
        private set

    fun release() {
        if (isReleased) return
        isReleased = true
        doRelease()
    }

    protected open fun doRelease() {
    }

    override fun onCleared() = release()
}
