/*
 * Runs an avatar in mode 1 along a fixed command queue. onStart hides it near path node 2 and puts
 * two start commands ahead of the base start. fillCommands lays out a walk as a run of command 1
 * entries with node ids, placed between other commands. onEnter adds an umbrella after the base
 * entry.
 */
package app.character

import app.actor.DeferredBodyActor

class IdleScene(scene: Scene, obj: DeferredBodyActor) : AvatarController(scene, obj) {
    init {
        this.setMode(1)
    }

    override fun fillCommands() {
        getCommands().add(Pair(1005, 0))
        getCommands().add(Pair(1006, 0))
        getCommands().add(Pair(1008, 0))

        // Command 1 takes a path node id (the route built in ShakeFistScene uses it the same way),
        // so these entries walk nodes 9, 12, 14, 15, 10, 11, 13, 20, 3 and 2 in this order.
        getCommands().add(Pair(1, 9))
        getCommands().add(Pair(1, 12))
        getCommands().add(Pair(1, 14))
        getCommands().add(Pair(1, 15))
        getCommands().add(Pair(1, 10))
        getCommands().add(Pair(1, 11))
        getCommands().add(Pair(1, 13))
        getCommands().add(Pair(1, 20))
        getCommands().add(Pair(1, 3))
        getCommands().add(Pair(1, 2))

        getCommands().add(Pair(1009, 0))
        getCommands().add(Pair(1004, 0))
    }

    override fun onStart() {
        // The actor is placed 2 units past node 2 on z, and the zero-time update applies alpha 0
        // straight away, so it is not drawn there before the queued commands run.
        val pos = this.getPathGraph().getNode(2).getPosition()
        actor.setWorldX(pos.x)
        actor.setWorldZ(pos.y + 2f)
        this.getSpineActor().setAlpha(0.0f)
        this.getSpineActor().update(0.0f)

        getCommands().add(Pair(1001, 0))
        getCommands().add(Pair(1002, 0))

        super.onStart()
    }

    override fun onEnter() {
        super.onEnter()
        this.createUmbrella()
    }
}
