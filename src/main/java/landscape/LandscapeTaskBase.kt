package landscape

import app.thunder.ColorTransformHelper
import rs.lib.mp.task.CompositeTask

/**
 * Common state for landscape load tasks; landscape is set by the subclass during loading and must
 * not be read before that.
 */
abstract class LandscapeTaskBase(context: ColorTransformHelper, landscapeId: String) : CompositeTask() {
    lateinit var landscape: LandscapeView
    protected var context: ColorTransformHelper
    /**
     * Mutable so a load task can replace an unknown id with its fallback.
     */
    var landscapeId: String

    init {
        this.context = context
        this.landscapeId = landscapeId
    }
}
