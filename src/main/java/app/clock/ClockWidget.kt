/*
 * A landscape part that displays a clock. On activation it builds a ClockController, using the
 * container's bounds as the hit area if it has none. It forwards visibility changes to the
 * controller and updates hands and colours when the time or all info changes, recolouring only on
 * light changes.
 */
package app.clock

import app.thunder.TimeDelta
import color.ColorTransforms
import landscape.LandscapePart
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiStage

class ClockWidget(path: String, y: Float): LandscapePart(path) {
  /**
   * Not initialized until onActivate; onInfoChanged before that throws. A visibility change before
   * it is left to onActivate, which applies the part's visibility.
   */
  private lateinit var clock: ClockController

  init {
    fixedY = y
  }

  private fun refreshClock() {
    clock.updateState()
    this.applyColors()
  }

  private fun applyColors() {
    val isLightOn = context.light.isOn()
    val container = this.getContainer()
    val dayColorTransform = ColorTransforms.create()
    context.computeColorTransform(dayColorTransform, getDistance())
    val nightColorTransform = ColorTransforms.create()
    context.computeColorTransform(nightColorTransform, getDistance(), "light")

    val face = container.getChildByName("face")
    val hourHandle = container.getChildByName("hour_handle")
    val minuteHandle = container.getChildByName("minute_handle")
    // With the light on, only the face uses the "light" colour transform; both hands always keep
    // the day transform.
    face.setColorTransform(if (!isLightOn) dayColorTransform else nightColorTransform)
    hourHandle.setColorTransform(dayColorTransform)
    minuteHandle.setColorTransform(dayColorTransform)
  }

  /**
   * Sets visibility before refreshClock so the timer state is known when the hands are first
   * updated.
   */
  override fun onActivate() {
    val container = getContainer()
    if (container.hitRect == null) {
      var bounds = DisplayUtil.getBounds(container)
      container.hitRect = bounds
    }
    this.clock = ClockController(this.landscape, container)
    clock.setVisible(isVisible())
    refreshClock()
  }

  override fun onDetachShallow() {
    // A part detached before it was ever activated has no controller to dispose.
    if (::clock.isInitialized) clock.dispose()
  }

  override fun onInfoChanged(delta: TimeDelta) {
    if (delta.all || delta.time) {
      refreshClock()
    } else if (delta.light) {
      applyColors()
    }
  }

  override fun onVisibilityChanged(visible: Boolean) {
    if (::clock.isInitialized) clock.setVisible(visible)
  }

}
