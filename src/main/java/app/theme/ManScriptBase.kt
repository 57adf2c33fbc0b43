package app.theme

import app.creature.CreatureBehavior

/**
 * Base for Engineer scripts; exposes the engineer as the field man.
 */
abstract class ManScriptBase(@JvmField var man: Engineer) : CreatureBehavior(man)
