package app.tablet

import app.thunder.ColorTransformHelper
import landscape.Delta
import landscape.LandscapeView2
import landscape.LandscapeView3
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import scene.CachedLayoutObject
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.options.HaveFunOptions
import yo.lib.mp.model.options.UiOptions

// Values of the landscape, the display tree and the options as the screens read them (as getters).

fun LandscapeView2.getViewType(): String = viewType

fun LandscapeView2.getViewTypeChanged(): Signal<Delta> = viewTypeChanged

fun LandscapeView2.getContext(): ColorTransformHelper = context

fun LandscapeView2.getWidth(): Float = width

fun LandscapeView2.getHeight(): Float = height

/** Animates the view to [transform], then calls [onFinish]. */
fun LandscapeView3.animateToTransform(transform: LandscapeTransform?, onFinish: () -> Unit) = animateTo(transform, onFinish)

fun DisplayContainer.getChildren(): ArrayList<DisplayObject> = children

/** The height the container's content takes. */
val DisplayContainer.height: Float
    get() = DisplayUtil.getHeight2(this)

/** Adds [child] to [parent] (at [index], -1: on top) when [add], else removes it from there. */
fun DisplayUtil.addOrRemoveChild(parent: DisplayContainer, child: DisplayObject, add: Boolean, index: Int = -1) =
    nestAt(parent, child, add, index)

fun CachedLayoutObject.isFocused(): Boolean = isFocused

fun CachedLayoutObject.setFocused(value: Boolean) {
    isFocused = value
}

fun UiOptions.Hud.isVisible(): Boolean = isVisible

fun UiOptions.Hud.Inspector.isVisible(): Boolean = isVisible

fun HaveFunOptions.isEnabled(): Boolean = isEnabled

/** The main view's model of the screen (its view). */
fun HudView.getModel(): main.MainModel = view
