package nh

import android.os.Bundle
import androidx.fragment.app.Fragment
import rs.lib.mp.task.Task

/**
 * A screen that waits for [access] and then builds itself in onCreateActivity; it places its own
 * fragments (in [containerId]).
 */
abstract class BaseActivity(access: Task, containerId: Int) : BaseSettingsActivity(access, containerId) {
    @JvmField
    protected val tag: String = javaClass.simpleName

    override fun doCreate(savedInstanceState: Bundle?) = onCreateActivity(savedInstanceState)

    protected abstract fun onCreateActivity(savedInstanceState: Bundle?)

    override fun doCreateFragment(savedInstanceState: Bundle?): Fragment? = null
}
