package app.theme

import app.creature.CreatureBehavior

/**
 * Base for Engineer scripts; exposes the engineer as the field man.
 */
abstract class ManScriptBase(@JvmField var man: Engineer) : CreatureBehavior(man) {
    /** The script's step each frame while it runs and plays ([dt] ms). */
    protected open fun doTick(dt: Long) {
    }

    override fun onUpdate(dt: Long) {
        doTick(dt)
    }
}
