package app.clock

import context.LandscapeInfoDelta
import landscape.LandscapePart
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiStage

/**
 * Landscape part hosting the clock face; the controller exists only between onActivate and
 * onDetachShallow.
 */
class ClockWidget(path: String, y: Float): LandscapePart(path) {
  /**
   * Not initialized until onActivate; onInfoChanged or onVisibilityChanged before that throws.
   */
  private lateinit var clock: ClockController

  init {
    setY(y)
  }

  private fun refreshClock() {
    clock.updateState()
    this.applyColors()
  }

  private fun applyColors() {
    val isLightOn = getContext().light.isOn()
    val container = this.getDisplayContainer()
    val dayColorTransform = PixiStage.getInstance().getColorTransform()
    getContext().updateColorTransform(dayColorTransform, getDistance())
    val nightColorTransform = PixiStage.getInstance().getLightColorTransform()
    getContext().updateColorTransform(nightColorTransform, getDistance(), "light")

    val face = container.getChildByName("face")
    val hourHandle = container.getChildByName("hour_handle")
    val minuteHandle = container.getChildByName("minute_handle")
    // Only the face switches to the light transform when the light is on; the hands always keep
    // the day transform.
    face.setColorTransform(if (!isLightOn) dayColorTransform else nightColorTransform)
    hourHandle.setColorTransform(dayColorTransform)
    minuteHandle.setColorTransform(dayColorTransform)
  }

  override fun onActivate() {
    val container = getDisplayContainer()
    // Bounds are computed once, so hit area stays fixed on later activations.
    if (container.hitRect == null) {
      var bounds = DisplayUtil.getBounds(container)
      container.hitRect = bounds
    }
    this.clock = ClockController(this.getLandscape(), container)
    // Must run before refreshClock so the timer state matches visibility first.
    clock.setVisible(isVisible())
    refreshClock()
  }

  override fun onDetachShallow() {
    clock.dispose()
  }

  override fun onInfoChanged(delta: LandscapeInfoDelta) {
    if (delta.all || delta.timeChange != null) {
      refreshClock()
    } else if (delta.light) {
      applyColors()
    }
  }

  override fun onVisibilityChanged(visible: Boolean) {
    clock.setVisible(visible)
  }

}
