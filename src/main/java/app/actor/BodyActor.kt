/*
 * Joins an ActorBody to a landscape actor: the body's display object becomes the actor's content,
 * and the actor's play state is forwarded to the body. The actor's color transform is recomputed
 * from its depth whenever the landscape context reports a full or light change. The context
 * subscription is made in doAdded and dropped in doRemoved, so the two must stay paired, and
 * disposing the actor also disposes the body.
 */
package app.actor

import app.thunder.TimeDelta
import landscape.LandscapeView3
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.Rect2
import yo.lib.mp.gl.landscape.actor.LandscapeActor

abstract class BodyActor(
    landscapeView: LandscapeView3,
    private val bodyCon: ActorBody
) : LandscapeActor(landscapeView, bodyCon.getBody()) {

    init {
        isInteractive = true
        isZOrderUpdateEnabled = true
    }

    private fun onLandscapeContextChange(event: Any?) {
        // The context must send a DeltaEvent carrying a TimeDelta; any other payload makes the
        // cast throw.
        val delta = (event as DeltaEvent?)?.delta as TimeDelta
        if (delta.all || delta.light) {
            refreshColorTransform()
        }
    }

    override fun doAdded() {
        super.doAdded()
        // Pushes the current play state as soon as the actor is added, since doPlayChange only
        // reports later changes.
        bodyCon.setPlay(isPlay())
        val context = landscapeView.getLandscapeContext()
        context.onChange.subscribe(this::onLandscapeContextChange)
        // Colors the actor once right away, before any context change arrives.
        refreshColorTransform()
    }

    override fun doDispose() {
        super.doDispose()
        bodyCon.dispose()
    }

    override fun doPlayChange(play: Boolean) {
        bodyCon.setPlay(isPlay())
    }

    override fun doRemoved() {
        super.doRemoved()
        val context = landscapeView.getLandscapeContext()
        // Unsubscribes the handler added in doAdded so the context stops calling into a removed
        // actor.
        context.onChange.removeFunction(this::onLandscapeContextChange)
    }

    fun updateHitRect() {
        val rect: Rect2 = bodyCon.getHitRect()
        // The body's rect is scaled by the content scale, e.g. a rect (10, 20, 30, 40) at scale 2
        // becomes (20, 40, 60, 80), and both the actor and the body get that scaled rect.
        val scale = content.getScale()
        val scaledRect = Rect2(
            rect.getX() * scale,
            rect.getY() * scale,
            rect.getWidth() * scale,
            rect.getHeight() * scale
        )
        this.setHitRect(scaledRect)
        bodyCon.setHitRect(scaledRect)
    }

    fun getBodyCon(): ActorBody {
        return bodyCon
    }

    /** The body of the actor (as getBodyCon). */
    val body: ActorBody
        get() = bodyCon

    open fun refreshColorTransform() {
        // World z is divided by the projector's focal length to get the depth offset passed to the color
        // transform.
        val zOffset: Float = this.getWorldZ() / landscapeView.getProjector().focalLength
        val colorTransform: FloatArray = content.requestColorTransform()
        landscapeView.getLandscapeContext().updateColorTransform(colorTransform, zOffset)
        content.applyColorTransform()
    }
}
