package yo.nativeland.village2.grandpa

import rs.lib.mp.gl.actor.ActorObject
import rs.lib.mp.gl.actor.ActorScript
import script.DelayScript

/**
 * The script of the village grandpa: between his doings he waits (a delay as his sub-script);
 * while the horse carries him on its cart or sleigh his script is paused.
 */
open class ScriptGrandpaController(actor: ActorObject) : ActorScript(actor) {
    /** He is waiting: his sub-script is a running delay. */
    fun isWaitingScript(): Boolean {
        val s = subScript
        return s is DelayScript && s.isRunning
    }

    /** Paused, he and his sub-scripts stand still. */
    fun setPaused(value: Boolean) {
        setPlay(!value)
    }
}
