package testing

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.skyeraser.activity.SkyEraserActivity

/** The sky eraser as a user goes through it: started with [request], each step's button tapped once its screen shows. */
object SkyEraser {
    /** Runs the eraser through [steps] (its screens' classes, in order) and gives it once it has finished and gone; [saved]: its state, as Android recreates it; [first]: a view of the first step clicked before its button (e.g. R.id.rotate_right). */
    fun run(request: Intent, vararg steps: Class<out Fragment>, saved: Bundle? = null, first: Int = 0): SkyEraserActivity {
        val controller = Robolectric.buildActivity(SkyEraserActivity::class.java, request)
        val eraser = (if (saved != null) controller.setup(saved) else controller.setup()).get()
        for (step in steps) {
            var shown: Fragment? = null
            runMainLooperUntil("step ${step.simpleName}") {
                // the steps' GL preview draws as the user sees it
                AppStart.host.run(0.05)
                shown = eraser.supportFragmentManager.findFragmentById(R.id.content)
                step.isInstance(shown) && shown!!.isResumed
            }
            val view = shown!!.requireView()
            if (step == steps[0] && first != 0) view.findViewById<View>(first).performClick()
            (view.findViewById<Button>(R.id.right_button)?.takeIf { it.isVisible } ?: shownButton(view) ?: view.findViewById<Button>(R.id.button)).performClick()
        }
        runMainLooperUntil("landscape saved") { AppStart.host.run(0.05); eraser.isFinishing }
        // a finished activity goes, as Android ends it
        controller.pause().stop().destroy()
        return eraser
    }

    /** The first shown button with the id `button` under [view] (a step may have more than one, one of them hidden). */
    private fun shownButton(view: View): Button? {
        if (view is Button && view.id == R.id.button && view.isShown) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) shownButton(view.getChildAt(i))?.let { return it }
        return null
    }

    /** Hands the finished [eraser]'s result to the screen that asked with [request]. */
    fun returnResult(from: android.app.Activity, request: Intent, eraser: SkyEraserActivity) =
        shadowOf(from).receiveResult(request, shadowOf(eraser).resultCode, shadowOf(eraser).resultIntent)
}
