package app.eraser

import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import core.DebugFlags
import photo.PhotoData

/**
 * A screen of the sky eraser: it shares the activity's [EraserModel], sets the toolbar (its title
 * or hidden) when it starts and shows a progress wheel over itself while work runs.
 */
abstract class BaseEditFragment(val logTag: String) : Fragment() {
    private var progress: View? = null

    open val isToolbarHidden: Boolean
        get() = true

    open fun getTitle(): String = ""

    /** True when the back press was handled here. */
    open fun onBackPressed(): Boolean = false

    /** Called from onStart once the toolbar is set. */
    open fun doStart() {
    }

    fun eraserModel(): EraserModel = ViewModelProvider(requireActivity()).get(EraserModel::class.java)

    @get:JvmName("photoDataValue")
    val photoData: PhotoData
        get() = checkNotNull(eraserModel().photoData)

    fun settings(): Settings = Settings

    fun isLargeScreen(): Boolean = resources.configuration.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE)

    /** The view that hosts the screen's content (posts run on its next frame). */
    fun previewHost(): View = requireView()

    /** Whether the progress wheel shows, i.e. work the user waits for is running. */
    fun wasRunning(): Boolean = progress != null

    open fun showProgress() {
        if (progress != null) return
        val root = view as? ViewGroup ?: return
        val p = ProgressBar(requireContext())
        root.addView(p, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        progress = p
    }

    open fun hideProgress() {
        val p = progress ?: return
        progress = null
        (p.parent as? ViewGroup)?.removeView(p)
    }

    override fun onStart() {
        super.onStart()
        val bar = (activity as? AppCompatActivity)?.supportActionBar
        if (bar != null) {
            if (isToolbarHidden) bar.hide() else bar.show()
            bar.title = getTitle()
        }
        doStart()
    }

    override fun onDestroyView() {
        progress = null
        super.onDestroyView()
    }

    object Settings {
        /** Usage events are sent from release builds only. */
        val trackEvents: Boolean
            get() = !DebugFlags.isDebug
    }
}
