/*
 * Collects boxes that need validation and validates them later in one batch on the stage's thread.
 * validateBox adds a box to a pending set and schedules a DelayedTask whose body is
 * validationTask. That task takes the set, and for each remaining box it climbs to the topmost box
 * ancestor and validates the whole box tree below it. Every box visited is removed from the set,
 * so a box inside an already-validated tree is not handled again. Both entry points throw when
 * called off the stage thread.
 */
package app.ui

import core.Clock
import core.DebugFlags
import core.Logger
import java.lang.Runnable
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.thread.DelayedTask
import crash.CrashReporter as ErrorReporter

open class BoxManager(protected val stage: PixiStage) {
    /**
     * Null while nothing is waiting. validationTask sets it back to null before draining, so boxes
     * requested during validation go into a new set and a new schedule() call.
     */
    private var pendingBoxes: HashSet<SizedDisplayObject>? = null
    private var validationThread: DelayedTask? = null
    private val validationTask: Runnable = object : Runnable {
        override fun run() {
            if (!stage.threadController.isCurrentThread()) {
                throw RuntimeException("Bad thread")
            }
            // Detaching the set first means validateBox calls made from inside validate() never
            // change the set being iterated here.
            val boxes = pendingBoxes ?: return
            pendingBoxes = null
            val startCount = boxes.size
            val maxAttempts = 200
            var attempts = maxAttempts
            while (!boxes.isEmpty()) {
                // The box picked is arbitrary. validateTree then removes every box of its tree, so
                // one pass can empty many entries: with {A, B} and B a box child of A, picking B
                // gives root A, both are removed and the loop ends after one pass.
                val box = boxes.iterator().next()
                boxes.remove(box)
                val root = findRoot(box)
                validateTree(boxes, root)
                attempts--
                val count = maxAttempts - attempts
                // Reports when passes exceed startCount + 30, e.g. more than 35 passes for 5
                // starting boxes.
                val nominalMaxAttempts = startCount + 30
                if (count > nominalMaxAttempts) {
                    ErrorReporter.logException(
                        kotlin.IllegalStateException(
                            "RsBoxManager.validateAllControls(), too many iterations, count=" +
                                    count +
                                    ", startCount=" +
                                    startCount
                        )
                    )
                }
                // After 200 passes the loop stops, and boxes still in this set are not validated
                // by this run.
                if (attempts == 0) {
                    ErrorReporter.logException(kotlin.IllegalStateException("RsBoxManager.validateAllBoxes(), infinite loop, after ${maxAttempts} attempts, terminated"))
                    break
                }
            }
        }
    }

    fun dispose() {
        // Only the scheduled task is released; any pending set stays as it is.
        validationThread?.dispose()
        validationThread = null
    }

    /**
     * Must run on the stage thread. On any other thread it records the renderer and thread
     * controllers as crash keys and then throws.
     */
    fun validateBox(box: SizedDisplayObject) {
        val controller = stage.threadController
        if (controller.isCurrentThread()) {
            if (validationThread == null) {
                // Created lazily on the first request and reused for later ones.
                validationThread = DelayedTask(validationTask, "RsBoxManager.validateAllBoxes()")
            }
            if (pendingBoxes == null) {
                pendingBoxes = HashSet()
            }
            val oldSet = pendingBoxes!!
            oldSet.add(box)
            // Called on every request; whichever set is current when the task runs is drained as a
            // whole.
            validationThread!!.schedule()
        } else {
            Logger.debug("before the crash")
            ErrorReporter.setCustomKey("stage.renderer.name", stage.renderer.name)
            ErrorReporter.setCustomKey("currentThreadController", Clock.currentThreadController().toString())
            ErrorReporter.setCustomKey("mainThreadController", Clock.mainThreadController().toString())
            throw IllegalStateException("Thread mismatch")
        }
    }

    // Walks up while the ancestors are boxes and returns the topmost one
    private fun findRoot(child: SizedDisplayObject): SizedDisplayObject {
        var newParent: DisplayContainer? = child
        var parent = child
        // Stops at the first ancestor that is not a SizedDisplayObject, including null. Example:
        // stage > container > boxA > boxB gives boxA for boxB; a box whose parent is not a box is
        // its own root.
        while (newParent != null) {
            newParent = newParent.parent
            if (newParent !is SizedDisplayObject) {
                break
            }
            parent = newParent
        }
        return parent
    }

    private fun validateTree(set: HashSet<SizedDisplayObject>, parent: SizedDisplayObject) {
        // Removed before the checks, so disposed, already valid or off-stage boxes also leave the
        // set. Their descendants are not visited in this call.
        set.remove(parent)
        val sc = Clock.now()
        if (parent.isDisposed) return
        if (!parent.isValidationNeeded) return
        if (!parent.isOnStage) return
        parent.validate()
        if (DebugFlags.enabled) {
            val passedTime = Clock.now() - sc
            // Only positive durations are logged, and only when debug flags are on.
            if (passedTime > 0f) {
                Logger.debug("box.validate(), name=$parent $passedTime")
            }
        }
        val n = parent.children.size
        // Recursion follows only box children, so a non-box child cuts the walk below it.
        for (i in 0 until n) {
            val child = parent.getChildAt(i)
            if (child is SizedDisplayObject) {
                validateTree(set, child)
            }
        }
    }
}
