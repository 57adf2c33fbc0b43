/*
 * Base for inspector rows. attach stores the inspector, runs onAttach and a first updateData, and
 * then adds the view to the parent. detach runs onDetach and, if the item is attached, removes the
 * view.
 */
package app.inspector

import crash.CrashReporter
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

abstract class WeatherItem {
    protected lateinit var inspector: PhoneInspectorView
    private var attached = false
    val isAttached: Boolean get() = attached

    fun attach(inspector: PhoneInspectorView, parent: DisplayContainer) {
        attached = true
        // This must be set before onAttach and updateData, because it is lateinit and subclass
        // lazy views read it.
        this.inspector = inspector
        onAttach()
        updateData()
        parent.addChild(getView())
    }

    fun detach() {
        onDetach()
        if (attached) {
            attached = false
            val view = getView()
            val parent = view.parent
            if (parent != null) {
                parent.removeChild(view)
            } else {
                // A view with no parent during detach is reported to the crash reporter instead of
                // throwing.
                CrashReporter.setKey("this", "" + this)
                CrashReporter.recordException(NullPointerException("parent is null"))
            }
        }
    }

    open fun updateColors() {
    }

    abstract fun updateData()

    abstract fun getView(): DisplayObject;

    abstract fun onAttach();

    abstract fun onDetach();
}
