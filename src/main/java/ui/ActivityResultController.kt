package ui

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * Starts activities for a result and hands each result to the listeners of its request code;
 * activities opened with start() answer on onResult.
 */
class ActivityResultController {
    open class ActivityResult(val requestCode: Int, val resultCode: Int, val intent: Intent?)

    class Result(requestCode: Int, resultCode: Int, intent: Intent?, val args: Array<Any>) :
        ActivityResult(requestCode, resultCode, intent) {
        val data: Intent?
            get() = intent
        val isOk: Boolean
            get() = resultCode == Activity.RESULT_OK
    }

    val onResult = Signal<Result?>()
    private val listeners = HashMap<Int, MutableList<EventListener<in Result>>>()

    fun register(requestCode: Int, listener: EventListener<Result>) {
        val list = listeners.getOrPut(requestCode) { ArrayList() }
        if (!list.contains(listener)) list.add(listener)
    }

    fun setResultListener(requestCode: Int, listener: EventListener<ActivityResult>) {
        listeners[requestCode] = arrayListOf(listener)
    }

    fun start(fragment: Fragment, intent: Intent) = startForResult(ANY_RESULT, fragment, intent)

    /** Opens a native window (e.g. a share chooser); its closing comes on onResult. */
    fun open(fragment: Fragment, intent: Intent) = start(fragment, intent)

    fun startForResult(requestCode: Int, fragment: Fragment, intent: Intent) {
        fragment.startActivityForResult(intent, requestCode)
    }

    fun launch(requestCode: Int, fragment: Fragment, intent: Intent) = startForResult(requestCode, fragment, intent)

    /** Gives the result to its listeners; false when no one waits for this request code. */
    fun handle(requestCode: Int, resultCode: Int, intent: Intent?, args: Array<Any>): Boolean {
        val result = Result(requestCode, resultCode, intent, args)
        if (requestCode == ANY_RESULT) {
            onResult.dispatch(result)
            return true
        }
        val list = listeners[requestCode] ?: return false
        list.toList().forEach { it.onEvent(result) }
        return true
    }

    fun dispose() {
        listeners.clear()
        onResult.clear()
    }

    companion object {
        const val ANY_RESULT = 1
    }
}
