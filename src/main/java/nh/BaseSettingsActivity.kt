package nh

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import rs.lib.mp.task.Task
import java.lang.ref.WeakReference

/**
 * A screen that waits for [access] (started here if nobody has) before it builds its content:
 * doCreate and onCreateContent, then, with a [containerId], the fragment from doCreateFragment
 * (unless restored). doBeforeCreate runs before the activity is created, doDestroy when it goes.
 */
abstract class BaseSettingsActivity @JvmOverloads constructor(
    private val access: Task,
    private val containerId: Int = 0
) : AppCompatActivity() {
    /** A screen opened from another one of the app; the launcher screen sets it false. */
    var isChildActivity = true
    private var contentCreated = false

    /** True once the content is built (access finished, doCreate run). */
    val isReady: Boolean
        get() = contentCreated

    /** The fragment in the container; setting it once the content is built shows it there. */
    var fragment: Fragment? = null
        set(value) {
            field = value
            if (value != null && contentCreated && containerId != 0 && !isFinishing) {
                supportFragmentManager.beginTransaction().replace(containerId, value).commitAllowingStateLoss()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        doBeforeCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
        if (access.isFinished) {
            createContent(savedInstanceState)
            return
        }
        val activityRef = WeakReference(this)
        access.onFinishSignal.addOnceFunction { activityRef.get()?.createContent(savedInstanceState) }
        if (!access.isStarted) access.start()
    }

    private fun createContent(savedInstanceState: Bundle?) {
        if (isFinishing || isDestroyed) return
        doCreate(savedInstanceState)
        onCreateContent(savedInstanceState)
        contentCreated = true
        if (containerId == 0) return
        if (savedInstanceState == null) {
            fragment = doCreateFragment(savedInstanceState)
        } else {
            fragment = supportFragmentManager.findFragmentById(containerId)
        }
    }

    override fun onDestroy() {
        if (contentCreated) doDestroy()
        releaseResources()
        super.onDestroy()
    }

    /** Frees what the screen holds (players and the like) as it goes. */
    protected open fun releaseResources() {
    }

    protected open fun doBeforeCreate(savedInstanceState: Bundle?) {
    }

    protected open fun doCreate(savedInstanceState: Bundle?) {
    }

    protected open fun onCreateContent(savedInstanceState: Bundle?) {
        onCreateSettings(savedInstanceState)
    }

    protected open fun onCreateSettings(savedInstanceState: Bundle?) {
    }

    protected open fun createSettingsFragment(savedInstanceState: Bundle?): Fragment? = null

    fun getSettingsFragment(): Fragment? = fragment

    protected open fun doCreateFragment(savedInstanceState: Bundle?): Fragment? = createFragment(savedInstanceState)

    protected open fun createFragment(savedInstanceState: Bundle?): Fragment = createSettingsFragment(savedInstanceState) ?:
        throw IllegalStateException("createFragment() missing, containerId=$containerId")

    protected open fun doDestroy() {
    }

    /** Leaves the screen as the back key does. */
    open fun navigateBack() {
        onBackPressedDispatcher.onBackPressed()
    }

    companion object {
        /** False in tests; the screens then skip what only a release run does. */
        @JvmStatic
        var isProduction = true
    }
}
