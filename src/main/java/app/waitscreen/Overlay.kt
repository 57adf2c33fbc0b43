package app.waitscreen

import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import scene.CachedLayoutObject

/**
 * A layer laid over a screen at the screen's size. It is active while on the stage: doActivate and
 * doDeactivate run on entering and leaving it, and doTaskChange whenever the screen's task changes
 * meanwhile.
 */
open class Overlay(val screen: Screen) : CachedLayoutObject() {
    val taskHolder: TaskHolder
        get() = screen.taskHolder

    var isActive = false
        private set

    private val taskListener = EventListener<Task?> { old -> doTaskChange(taskHolder.currentTask(), old) }

    /** Sizes the overlay to its screen again and lays it out. */
    fun resetPadding() {
        setSize(screen.getWidth(), screen.getHeight())
        invalidate()
    }

    protected open fun doActivate() {
    }

    protected open fun doDeactivate() {
    }

    protected open fun doTaskChange(task: Task?, oldTask: Task?) {
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (isActive) return
        isActive = true
        taskHolder.onChange.add(taskListener)
        doActivate()
    }

    override fun doStageRemoved() {
        if (isActive) {
            isActive = false
            taskHolder.onChange.remove(taskListener)
            doDeactivate()
        }
        super.doStageRemoved()
    }
}
