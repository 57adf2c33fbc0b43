package app.landscape.crop

/**
 * A preview shown under [title] over the wizard's landscape ([host]): show() and hide() call
 * onShow() and onHide() once per change, dispose() hides it first and then calls onDispose().
 */
abstract class PreviewWidget(val title: String) {
    /** The landscape view the preview drives. */
    interface Host {
        /** "info", "manifest" or "none". */
        fun setMode(mode: String)
        fun refresh()
    }

    lateinit var host: Host

    var isShown = false
        private set

    fun show() {
        if (isShown) return
        isShown = true
        onShow()
    }

    fun hide() {
        if (!isShown) return
        isShown = false
        onHide()
    }

    fun dispose() {
        hide()
        onDispose()
    }

    protected open fun onShow() {
    }

    protected open fun onHide() {
    }

    protected open fun onDispose() {
    }
}
