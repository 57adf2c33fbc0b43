package rs.lib.mp.gl.actor

import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer

/**
 * A display object placed in the landscape's world; worldZ is its distance from the viewer,
 * which orders and scales it among other actors. [onDisposed] tells, once, that the actor is
 * gone; an [autodispose] actor disposes itself when its part is over (e.g. it has left the view).
 */
open class ActorObject : DisplayContainer() {
    @JvmField
    var worldZ = 0f

    var autodispose = false

    val onDisposed = Signal<Actor2dEvent?>()

    override fun doDispose() {
        super.doDispose()
        onDisposed.dispatch(Actor2dEvent(Actor2dEvent.DISPOSED, this))
    }
}
