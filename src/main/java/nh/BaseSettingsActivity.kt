package nh

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import rs.lib.mp.task.Task

/**
 * A screen that waits for [access] (started here if nobody has) before it builds its content:
 * doCreate, then, with a [containerId], the fragment from createFragment (unless restored).
 */
abstract class BaseSettingsActivity @JvmOverloads constructor(
    private val access: Task,
    private val containerId: Int = 0
) : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (access.isFinished) {
            createContent(savedInstanceState)
            return
        }
        access.onFinishSignal.addOnceFunction { createContent(savedInstanceState) }
        if (!access.isStarted) access.start()
    }

    private fun createContent(savedInstanceState: Bundle?) {
        if (isFinishing || isDestroyed) return
        doCreate(savedInstanceState)
        if (containerId != 0 && savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(containerId, createFragment(savedInstanceState)).commit()
        }
    }

    protected open fun doCreate(savedInstanceState: Bundle?) {
    }

    protected open fun createFragment(savedInstanceState: Bundle?): Fragment =
        throw IllegalStateException("createFragment() missing, containerId=$containerId")

    /** Leaves the screen as the back key does. */
    open fun navigateBack() {
        onBackPressedDispatcher.onBackPressed()
    }
}
