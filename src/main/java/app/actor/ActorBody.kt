/*
 * Abstract wrapper around the display object an actor uses as its body: subclasses supply
 * readiness callbacks, animation, playback and hit rectangle, and dispose forwards to the
 * onDispose hook.
 */
package app.actor

import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rect2

abstract class ActorBody(private val body: DisplayObject) {
    private val events = Signal<Any?>()

    abstract fun whenReady(callback: () -> Unit)

    abstract fun setAnimation(
        id: Int,
        name: String,
        synthetic: Boolean,
        overwrite: Boolean = false
    )

    abstract fun setPlay(play: Boolean)

    fun getBody(): DisplayObject {
        return body
    }

    /** The display object of the body (as getBody). */
    val displayObject: DisplayObject
        get() = body

    abstract fun getHitRect(): Rect2

    /**
     * The default ignores the rectangle; BodyActor.updateHitRect passes its scaled rect here.
     */
    open fun setHitRect(rect: Rect2) {
    }

    fun getEvents(): Signal<Any?> {
        return events
    }

    fun dispose() {
        onDispose()
    }

    open fun onDispose() {
    }
}
