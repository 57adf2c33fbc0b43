/*
 * Holds the state shared by landscape load tasks: the context, the landscape id, the built
 * landscape and the start time. doInit records the start time, so subclasses must call it through
 * super for the load time log to be right.
 */
package landscape

import app.thunder.ColorTransformHelper
import core.Clock
import rs.lib.mp.task.CompositeTask

abstract class LandscapeTaskBase(context: ColorTransformHelper, landscapeId: String) : CompositeTask() {
    lateinit var landscape: LandscapeView
    protected var context: ColorTransformHelper
    var landscapeId: String

    /** When the load started (ms), for the load time log. */
    var startMs = 0L

    override fun doInit() {
        startMs = Clock.currentTimeMs()
    }

    init {
        this.context = context
        this.landscapeId = landscapeId
    }
}
