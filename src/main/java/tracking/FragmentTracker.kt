/*
 * Registers a lifecycle observer on a fragment so that each resume, pause and destroy overwrites
 * the crash reporter's "fragment" key with the fragment's class name and that step.
 */
package tracking

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import crash.CrashReporter

/** Keeps the name and state of the screen fragments in the crash reports. */
object FragmentTracker {
    @JvmStatic
    fun register(fragment: Fragment) {
        val name = fragment.javaClass.simpleName
        // The key is shared, so the last event from any registered fragment wins.
        fragment.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) = CrashReporter.setKey("fragment", "$name resumed")

            override fun onPause(owner: LifecycleOwner) = CrashReporter.setKey("fragment", "$name paused")

            override fun onDestroy(owner: LifecycleOwner) = CrashReporter.setKey("fragment", "$name destroyed")
        })
    }
}
