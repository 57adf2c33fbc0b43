package tween

import animation.interpolation.FloatTween
import rs.lib.mp.pixi.DisplayObject

/**
 * Tweens that slide a display object sideways (its x).
 */
object TweenFactory {
    @JvmStatic
    fun create(dob: DisplayObject): FloatTween = app.tween.TweenFactory.xProperty(dob)
}
