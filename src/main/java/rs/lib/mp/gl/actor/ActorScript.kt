package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.Point2
import script.YachtMover

/**
 * A script that drives an [actor]: the actor ticks it while it is the actor's script (or its
 * parent script ticks it), and hands it the pointer events the actor receives. Hooks: [onStart]
 * and [onActivate] at the start, [onUpdate] each frame while running and playing,
 * [onEnabledChanged] on pause/resume, [onDeactivate] at the end. Child scripts ([runChild],
 * [runSubScript]) are ticked by this script and cancelled when it ends.
 */
abstract class ActorScript(val actor: ActorObject) : YachtMover() {
    private val children = ArrayList<YachtMover>()

    /** The sub-script run by [runSubScript], while it runs. */
    var subScript: YachtMover? = null
        private set

    /** What the pointer did since it went down on the actor. */
    val dragTracker = DragTracker()

    /** Playing (not paused). */
    val isEnabled: Boolean
        get() = isPlaying()

    val isDisposed: Boolean
        get() = actor.isDisposed

    /** The context of the landscape the actor stands in. */
    val landscapeContext: app.thunder.ColorTransformHelper
        get() = (actor as yo.lib.mp.gl.landscape.actor.LandscapeActor).landscapeView.context

    protected open fun onStart() {
    }

    protected open fun onActivate() {
    }

    protected open fun onDeactivate() {
    }

    protected open fun onUpdate(dt: Long) {
    }

    protected open fun onEnabledChanged(isEnabled: Boolean) {
    }

    /** The script has ended, done or cancelled; it lets go of what it holds here. */
    protected open fun onFinish() {
    }

    override fun doFinish() {
        onFinish()
    }

    override fun doCancel() {
        onFinish()
    }

    /** The actor is on a stage, so what the script draws is seen. */
    val isRendering: Boolean
        get() = actor.stage != null

    /** A pointer event that reached the actor while this script runs. */
    open fun onTouch(e: InteractionEvent) {
    }

    override fun doStart() {
        onStart()
        onActivate()
    }

    override fun doPlay(playing: Boolean) {
        for (c in ArrayList(children)) c.setPlay(playing)
        onEnabledChanged(playing)
    }

    override fun update(ms: Long) {
        for (c in ArrayList(children)) c.tick(ms)
        if (isRunning) onUpdate(ms)
    }

    override fun detach() {
        for (c in ArrayList(children)) c.cancel()
        children.clear()
        onDeactivate()
        onEnd()
    }

    /** The script was cancelled before it was done. */
    val interrupted: Boolean
        get() = isCancelled

    /** The script ended (finished or cancelled), after [onDeactivate]. */
    protected open fun onEnd() {
    }

    /** Ends the script as done (see [finish]). */
    fun end() = finish()

    /** Hands a pointer event to the script: updates [dragTracker], then [onTouch]. */
    fun touch(e: InteractionEvent) {
        if (!isRunning) return
        dragTracker.update(e)
        onTouch(e)
    }

    /**
     * Starts [script] as a child ticked by this script; [listener] hears when it finishes (a
     * cancelled child is not reported).
     */
    fun runChild(script: YachtMover, listener: YachtMover.Listener? = null) {
        children.add(script)
        script.onFinishSignal.addOnceFunction { e ->
            children.remove(script)
            if (!(e as ScriptEvent).script.isCancelled) listener?.onComplete(script)
        }
        script.setPlay(isPlaying())
        script.start()
    }

    /** Runs [script] as the one sub-script (cancelling the previous one). */
    fun runSubScript(script: YachtMover) {
        subScript?.let { if (it.isRunning) it.cancel() }
        subScript = script
        script.onFinishSignal.addOnceFunction { if (subScript === script) subScript = null }
        runChild(script)
    }

    /** Told when a script started for this one has finished (see ActorBehavior.startScriptOn). */
    interface Listener {
        fun onFinish(s: ActorScript)
    }

    /** Tracks a pointer gesture: where it went down and whether it has dragged along each axis. */
    class DragTracker {
        var dragStartPoint: Point2? = null
            private set
        var isHorizontalDragged = false
            private set
        var isVerticalDragged = false
            private set

        fun update(e: InteractionEvent) {
            if (e.isDown) {
                dragStartPoint = e.dragStart ?: Point2(e.x, e.y)
                isHorizontalDragged = false
                isVerticalDragged = false
                return
            }
            if (e.isDraggingX) isHorizontalDragged = true
            if (e.isDraggingY) isVerticalDragged = true
        }
    }
}
