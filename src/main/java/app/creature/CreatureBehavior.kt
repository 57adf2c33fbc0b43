/*
 * Base for creature scripts, exposing the scripted creature as a typed, Java-visible field.
 */
package app.creature

import rs.lib.mp.gl.actor.ActorScript

abstract class CreatureBehavior(creature: CreatureActor) : ActorScript(creature) {
    @JvmField
    var creature: CreatureActor = creature
}
