package app.theme

import app.armature2.ArmatureHolder
import rs.lib.mp.gl.actor.ActorObject
import rs.lib.mp.pixi.DisplayContainer

/**
 * A man of the landscape, drawn by the armature of [armatureHolder] (its body animation);
 * [container] is his body's container, where effects over him (hearts...) are drawn, and
 * [landscapeVectorScale] the scale of the landscape's vector art he is drawn at.
 */
open class Engineer(
    val armatureHolder: ArmatureHolder,
    val landscapeVectorScale: Float = 1f,
) : ActorObject() {
    val container: DisplayContainer
        get() = armatureHolder.display

    init {
        if (armatureHolder.display.parent == null) addChild(armatureHolder.display)
    }
}
