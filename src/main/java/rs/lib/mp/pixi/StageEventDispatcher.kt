/*
 * Routes motion events on a stage to display objects. hitTestRecursive finds the hit object, and
 * findInteractiveAt climbs from it to the nearest interactive ancestor. dispatchEvent remembers
 * the target of a press so that later events go to that target even after the pointer leaves it.
 * dispatchToTarget keeps drag flags, broadcasts each event on eventDispatcher, then bubbles it up
 * through interactive ancestors. pressedTarget and dragStart persist between calls, so events must
 * arrive in order from press to release.
 */
package rs.lib.mp.pixi

import device.DeviceProfile
import rs.lib.mp.event.Signal
import kotlin.math.abs

open class StageEventDispatcher(private val stage: PixiStage) {
    private var pressedTarget: DisplayObject? = null
    private var dragStart: Point2? = null
    private var isDraggingX = false
    private var isDraggingY = false
    var eventDispatcher = Signal<Any?>()
        private set

    private fun hitTestRecursive(
        dob: DisplayObject,
        x: Float,
        y: Float,
        insideInteractive: Boolean): DisplayObject? {
        if (!dob.isVisible || !dob.isEnabled) return null
        if (dob is DisplayContainer) {
            // Later children are tested first, so when several overlap, the last-added child that
            // is hit wins.
            for (i in dob.children.size - 1 downTo 0) {
                val hit = hitTestRecursive(
                    dob.getChildAt(i),
                    x,
                    y,
                    if (dob.isInteractive && dob !== stage) true else insideInteractive)
                if (hit != null) {
                    return hit
                }
            }
        }

        // a Bitmap2 inside an interactive container is hit-tested even when not interactive itself
        if(!dob.isInteractive && (!insideInteractive || dob !is Bitmap2)) return null
        return if (dob.wantHitTest() && dob.globalHitTest(x, y)) dob else null
    }

    private fun dispatchToTarget(target: DisplayObject?, event: RsMotionEvent) {
        if (event.isDown()) {
            dragStart = Point2(event.getX(), event.getY())
            event.setDragStart(dragStart!!)
            isDraggingX = false
            isDraggingY = false
        } else {
            val start = dragStart
            if (start != null) {
                val dx = event.getX() - start.x
                val dy = event.getY() - start.y
                // The drag flags latch until the next down. With a threshold of 10, a dx of 12
                // followed by a dx of 3 still reports dragging on X.
                if (abs(dx) > DeviceProfile.dragThreshold()) {
                    isDraggingX = true
                }
                event.setDraggingX(isDraggingX)
                if (abs(dy) > DeviceProfile.dragThreshold()) {
                    isDraggingY = true
                }
                event.setDraggingY(isDraggingY)
            }
        }
        event.target = target
        eventDispatcher.dispatch(event)
        var current: DisplayObject? = target
        while (current != null) {
            if (current.isInteractive) {
                // A handler must set propagate back to true to let the event bubble on to the next
                // interactive ancestor.
                event.propagate = false
                event.target = current
                // This records whether the pointer is still over this object, which can be false
                // for a pressed target.
                current.hit = current.globalHitTest(event.getX(), event.getY())
                current.motion(event)
                if (!event.propagate) {
                    break
                }
            }
            current = current.parent
        }
        // Clearing dragStart means later events carry no drag flags until a new down arrives.
        if (event.isUp()) {
            dragStart = null
        }
    }

    private fun findInteractiveAt(x: Float, y: Float): DisplayObject {
        var dob = hitTest(x, y)
        while (dob != null) {
            if (dob.isInteractive) {
                break
            }
            dob = dob.parent
        }
        // The stage is the fallback when nothing interactive is under the pointer.
        return dob ?: stage
    }

    fun hitTest(x: Float, y: Float): DisplayObject? {
        return hitTestRecursive(stage, x, y, false)
    }


    fun dispatchEvent(rsEvent: RsMotionEvent, time: Long) {
        val type = rsEvent.getAction()
        val target = findInteractiveAt(rsEvent.getX(), rsEvent.getY())
        // For codes other than 0 and 5, a remembered press target takes the event instead of
        // whatever is under the pointer.
        if (type != 0 && type != 5) {
            // A pressed target that has left the stage is replaced by the stage.
            if (pressedTarget != null && !pressedTarget!!.isOnStage) {
                pressedTarget = stage
            }
            if (pressedTarget != null) {
                rsEvent.target = pressedTarget
                dispatchToTarget(pressedTarget, rsEvent)
                // Only code 1 clears the pressed target; codes 3 and 6 keep it.
                if (type == 1 || type == 3 || type == 6) {
                    if (type == 1) {
                        pressedTarget = null
                    }
                }
                return
            }
        }

        // a press starts, remember its target
        if (type == 0 || type == 5) {
            pressedTarget = target
            target.hit = true
        }
        // When nothing is pressed and only the stage is under the pointer, the event is dropped.
        if (pressedTarget == null && target === stage) return
        // Here pressedTarget is non-null only when a press code has just set it, so both choices
        // give the same object.
        dispatchToTarget(if (pressedTarget == null) target else pressedTarget, rsEvent)
    }
}
