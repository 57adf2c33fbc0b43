package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayContainer

/** Readies display containers to hold actors (see ActorUtils.setupContainer). */
object ActorContainers {
    /** Makes [container] a home for actors; nothing without a container. */
    @JvmStatic
    fun prepare(container: DisplayContainer?) {
        if (container != null) ActorUtils.setupContainer(container)
    }
}
