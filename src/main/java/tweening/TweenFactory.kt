package tweening

import animation.interpolation.FloatTween
import rs.lib.mp.pixi.DisplayObject

/**
 * Tweens that slide a display object up and down (its y).
 */
object TweenFactory {
    @JvmStatic
    fun create(dob: DisplayObject): FloatTween = app.tween.TweenFactory.yProperty(dob)
}
