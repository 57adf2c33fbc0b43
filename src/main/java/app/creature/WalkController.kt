/*
 * Behavior that takes over a creature while the pointer drags it: doStart saves the creature's
 * current script and animation state and switches to the walk animation, onTouch follows the
 * pointer, and doFinish restores what was saved. An upward vertical drag locks the gesture and
 * moves the creature in world coordinates, while a horizontal drag before that ends the behavior.
 * Releasing above the ground hands over to a PendulumBehavior sub-script, and the walk finishes
 * only when that swing completes without being cancelled.
 */
package app.creature

import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.Point2
import v6.SkeletonScript

class WalkController(creature: CreatureActor) : CreatureBehavior(creature) {
    private var animationName: String? = null
    private var wasPlaying = false
    private var loop = false

    private var previousScript: SkeletonScript? = null

    /**
     * Once an upward drag sets this, it stays true for the rest of this behavior.
     */
    private var dragLocked = false
    private lateinit var dragScreenPoint: Point2
    private lateinit var initialScreenPoint: Point2
    private lateinit var oldWorldPoint: Point2
    private var initialScale = 1.0f

    private val dragStart = Point2()
    private val dragEnd = Point2()

    override fun doFinish() {
        // A run cancelled in doStart never recorded the state restored below, so it returns
        // without touching the body.
        if (isCancelled) return

        creature.getBody().isPlaying = wasPlaying
        val armature = checkNotNull(creature.getBody().armature)
        // Undoes the doubled time scale set while dragging.
        armature.animation.timeScale = initialScale
        if (loop) {
            armature.animation.playLooped(animationName)
        } else {
            armature.animation.play(animationName)
        }
        // Puts back the script that doStart displaced.
        creature.script = previousScript
    }

    override fun doPlay(playing: Boolean) {
        super.doPlay(playing)
        creature.getBody().isPlaying = playing
    }

    override fun doStart() {
        super.doStart()

        // A disabled creature cancels the walk before any state is captured or the script
        // replaced.
        if (!creature.isEnabled) {
            cancel()
            return
        }

        // Preserve the previous script so the walk behavior can restore it on exit.
        previousScript = creature.script
        previousScript?.isPlay = false
        creature.script = this

        initialScreenPoint = Point2(creature.screenX, creature.screenY)
        dragScreenPoint = initialScreenPoint
        oldWorldPoint = Point2(creature.worldX, creature.worldY)

        val armature = checkNotNull(creature.getBody().armature)
        // Time scale, track name, playing flag and loop are captured before the walk animation
        // replaces them, so doFinish can restore them.
        initialScale = armature.animation.timeScale

        animationName = armature.animation.track?.name
        wasPlaying = creature.getBody().isPlaying
        loop = armature.animation.track?.isLoop ?: false

        creature.getBody().selectAnimation("walk")
        creature.getBody().startAnimation()
        creature.getBody().isPlaying = isPlay
    }

    override fun onTouch(e: InteractionEvent) {
        // While locked, the behavior stops touch events from propagating further.
        e.propagate = !dragLocked
        if (e.isDown) {
            // Pointer just went down, so capture the starting screen position.
            dragScreenPoint = Point2(creature.screenX, creature.screenY)
            // A new press stops a running sub-script such as the pendulum swing.
            subScript?.cancel()
            return
        }

        if (e.isMove) {
            val startPoint = dragTracker.dragStartPoint ?: return
            // Dragging sideways before the vertical lock ends the walk.
            if (dragTracker.isHorizontalDragged && !dragLocked) {
                finish()
                return
            }

            if (dragTracker.isVerticalDragged && !dragTracker.isHorizontalDragged) {
                if (e.y - startPoint.y < 0f) {
                    // Lock vertical motion once the gesture moves upward.
                    dragLocked = true
                }
            }

            if (dragLocked) {
                // Convert the pointer delta into local container coordinates before moving the actor.
                dragStart.x = startPoint.x
                dragStart.y = startPoint.y
                dragEnd.x = e.x
                dragEnd.y = e.y
                val p = creature.parent ?: throw IllegalStateException("Required value was null.")
                p.globalToLocal(dragStart, dragStart)
                p.globalToLocal(dragEnd, dragEnd)
                var newX = dragScreenPoint.x + (dragEnd.x - dragStart.x)
                var newY = dragScreenPoint.y + (dragEnd.y - dragStart.y)
                val projector = creature.projector
                if (projector != null) {
                    // Resolve the final world position through the projector so depth stays coherent.
                    newX = projector.screenToWorldX(newX, creature.worldZ)
                    newY = projector.screenToWorldY(newY, creature.worldZ)
                }
                // Positions below the ground are clamped to worldY 0.
                val ny = if (newY < 0f) 0f else newY
                // The horizontal position follows the pointer only while the creature is locked;
                // the vertical one always does.
                if (creature.isLocked()) {
                    creature.worldX = newX
                }
                creature.worldY = ny
                checkNotNull(creature.getBody().armature).animation.timeScale = 2.0f
            }
            return
        }

        if (e.isUp) {
            // Released exactly on the ground, the walk ends at once.
            if (creature.worldY == 0.0f) {
                finish()
                return
            }
            // Released above the ground: hand over to the pendulum script from the old world position.
            val script = PendulumBehavior(creature, oldWorldPoint.y)
            script.onFinishCallback = { pendulum ->
                // Swapping back to the previous script is deferred until the swing finishes.
                if (!pendulum.isCancelled) {
                    finish()
                }
            }
            runSubScript(script)
        }
    }
}
