/*
 * Adapts a CreatureBody to the ActorBody interface: animation and play calls pass through to the
 * body, and the hit rect is empty. setView switches the body's view and hooks a loopComplete
 * listener to the body's "Profile" armature. That listener dispatches the actor's events, which
 * then reach each onLoopComplete callback. onDispose detaches the listener.
 */
package app.armature

import app.actor.ActorBody
import app.armature2.Armature
import app.creature.CreatureBody
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Rect2

class CreatureTween(
    container: DisplayContainer,
    armatureBody: CreatureBody
) : ActorBody(container) {
    private val container: DisplayContainer
    private val armatureBody: CreatureBody
    private var loopSound: Armature? = null

    init {
        this.container = container
        this.armatureBody = armatureBody
    }

    override fun onDispose() {
        val loopSound = loopSound
        loopSound?.removeEventListener("loopComplete", loopListener)
    }

    override fun getHitRect(): Rect2 {
        return Rect2(0.0f, 0.0f, 0.0f, 0.0f)
    }

    override fun whenReady(lambda: () -> Unit) {
        TODO("Not yet implemented")
    }

    /**
     * Only the name reaches the body; start, loop and randomize are not forwarded, and refresh is
     * called after each change.
     */
    override fun setAnimation(start: Int, name: String, loop: Boolean, randomize: Boolean) {
        armatureBody.setAnimation(name)
        armatureBody.refresh()
    }

    override fun setPlay(value: Boolean) {
        armatureBody.setPlay(value)
    }

    /** Told at each loop of the body's animation (each step of a walk). */
    val onLoopComplete = ArrayList<(Event) -> Unit>().also { list ->
        getEvents().add(EventListener<Any?> { e ->
            for (f in ArrayList(list)) f(e as? Event ?: Event("loopComplete"))
        })
    }

    /** Shows the body's view [name] (e.g. "Profile") and follows its loops. */
    fun setView(name: String) {
        armatureBody.setView(name)
        attachLoopSound(name)
    }

    fun playAnimation(track: Int, name: String, loop: Boolean) {
        setAnimation(track, name, loop, false)
    }

    fun setPlaying(value: Boolean) = setPlay(value)

    /**
     * Detaches the listener from the previously tracked armature before attaching it to the new
     * one, so each loop is reported once.
     */
    fun attachLoopSound(id: String) {
        val loopSound = loopSound
        loopSound?.removeEventListener("loopComplete", loopListener)
        val armature = armatureBody.getArmature("Profile")
        armature?.addEventListener("loopComplete", loopListener)
        this.loopSound = armature
    }

    private val loopListener = object : EventListener<Any?> {
        fun onLoopComplete(event: Event?) {
            getEvents().dispatch()
        }

        override fun onEvent(event: Any?) {
           onLoopComplete(event as Event?)
        }
    }

}
