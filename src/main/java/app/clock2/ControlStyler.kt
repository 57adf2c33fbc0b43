package app.clock2

import scene.CachedLayoutObject

/**
 * Gives a control of one type (and optionally one named variant) its skins and text styles.
 */
abstract class ControlStyler {
    abstract fun styleControl(control: CachedLayoutObject)
}
