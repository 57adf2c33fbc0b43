/*
 * Projector that, past a screen-y threshold, raises the base height by the view's pan difference
 * between two distances. It also re-dispatches its own onChange whenever the view's disposedEvent
 * fires. dispose unhooks that listener.
 */
package app.americana.scene

import app.gfx.Projector
import landscape.LandscapeView3
import math.MathUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class GroundHeightAdjuster(
  private val landscapeView: LandscapeView3,
) : Projector() {

  private val eventListener = object : EventListener<Event?> {
    override fun onEvent(value: Event?) {
        this@GroundHeightAdjuster.onChange.dispatch(null)
    }
  }

  init {
    landscapeView.disposedEvent.add(eventListener)
  }

  override fun dispose() {
    landscapeView.disposedEvent.remove(eventListener)
  }

  companion object {
    private const val AMERICANA_FADE_FROM1 = 1095.0f
    private const val AMERICANA_FADE_TO1 = 975.0f
  }


  /**
   * For y up to fadeTo (975 times globalScale), the base height is returned unchanged. Otherwise y
   * is mapped from fadeTo..fadeFrom onto distance 220..275, and the base pan's y gap from distance
   * 220 is added. At y equal to fadeTo that gap is 0, so the height joins the base height.
   */
  override fun computeHeight(x: Float, y: Float): Float {
    var y = y
    val h = super.computeHeight(x, y)
    val scale = landscapeView.globalScale
    val fadeFrom = AMERICANA_FADE_FROM1 * scale
    val fadeTo = AMERICANA_FADE_TO1 * scale
    if (y <= fadeTo) return h
    y = MathUtils.map(y, fadeTo, fadeFrom, 220.0f, 275.0f)
    val zeroPan = landscapeView.getBasePan(220.0f).y
    val thisPan = landscapeView.getBasePan(y).y
    val diff = thisPan - zeroPan
    return h + diff
  }

}
