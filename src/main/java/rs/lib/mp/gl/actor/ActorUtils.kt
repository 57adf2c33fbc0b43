package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayContainer

object ActorUtils {
    /**
     * Makes [container] a home for actors: touches reach its children, and the actors already in it
     * stand in depth order (the farther, the lower).
     */
    @JvmStatic
    fun setupContainer(container: DisplayContainer) {
        container.isInteractive = true
        val actors = container.children.filterIsInstance<ActorObject>().sortedByDescending { it.worldZ }
        if (actors.isEmpty()) return
        val slots = container.children.indices.filter { container.children[it] is ActorObject }
        for (i in slots.indices) container.children[slots[i]] = actors[i]
    }
}
