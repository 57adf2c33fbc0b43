/*
 * Drives a clock's hands from the landscape's moment. A one-second CountdownTimer runs only while
 * the moment is live and the clock is visible. refreshHands starts or stops it whenever either
 * condition changes. Each tick passes the time to every ClockHandle, but only when the minute
 * number changes. Pointer taps on the container play the MotionController effect.
 */
package app.clock

import effect.MotionController
import interaction.PointerHandler
import landscape.LandscapeView
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.RsMotionEvent as PointerEvent
import rs.lib.mp.time.Moment
import timer.FrameTicker
import timer.CountdownTimer
import java.util.ArrayList

class ClockController(landscape: LandscapeView, container: DisplayContainer) {
  private var visible = false
  private var timerRunning: Boolean = false
  private var lastMinute = 0L
  private val handles = ArrayList<ClockHandle>()
  private val pointerHandler = PointerHandler()

  private val updateListener = object : EventListener<Any?> {
    override fun onEvent(e: Any?) {
      refreshHands()
    }
  }

  private val pointerListener = object : PointerHandler.Callback {
    override fun handle(e: PointerEvent) {
      playTap()
    }
  }

  private val ticker: FrameTicker
  private val moment: Moment
  private val container: DisplayContainer
  private val timer: CountdownTimer
  private val motionController: MotionController

  init {
    val context = landscape.context
    val ticker = context.engine.ticker
    this.ticker = ticker
    this.moment = context.moment
    this.container = container
    this.timer = CountdownTimer(1000)
    this.moment.onChange.add(this.updateListener)
    this.motionController = MotionController(context.renderer, context)

    handles.add(ClockHandle(this, "hours", container.getChildByName("hour_handle")))
    handles.add(ClockHandle(this, "minutes", container.getChildByName("minute_handle")))

    container.setInteractive(true)
    pointerHandler.attach(container, pointerListener)
    refreshHands()
  }

  // Assigned after the first refreshHands(), which cannot start the timer while not visible
  private val tickListener = object : EventListener<Any?> {
    override fun onEvent(e: Any?) {
      updateHands(getMoment().getTimeMs())
    }
  }

  private fun playTap() {
    motionController.play()
  }

  private fun updateHands(time: Long) {
    // The whole-minute index, e.g. 125000 ms gives 2; repeated ticks within the same minute are
    // dropped.
    var m = (time / 60000.0).toLong()
    if (lastMinute == m) return
    lastMinute = m
    for (handle in handles) {
      handle.onClockTick(time)
    }
  }

  private fun refreshHands() {
    val running = this.moment.isLive() && visible
    // Returning on no change keeps tickListener from being added twice to onTick.
    if (timerRunning == running) return
    timerRunning = running
    timer.setRunning(running)
    if (running) {
      timer.onTick.add(tickListener)
      // Updates the hands at once instead of waiting for the first timer tick.
      updateHands(this.moment.getTimeMs())
    } else {
      timer.onTick.remove(tickListener)
    }
  }

  fun dispose() {
    pointerHandler.dispose()
    moment.onChange.remove(updateListener)
    for (handle in handles) {
      handle.dispose()
    }

    // The tick listener is registered only while the timer runs.
    if (timerRunning) {
      timer.onTick.remove(tickListener)
      timer.stop()
    }
    motionController.dispose()
  }

  fun getMoment() = moment

  fun getTicker() = ticker

  fun setVisible (value: Boolean) {
    if (visible == value) return
    this.motionController.setVisible(value)
    this.visible = value
    refreshHands()
  }

  /**
   * Forces a hand update while running; it is still skipped inside the same minute.
   */
  fun updateState() {
    if (timerRunning) updateHands(moment.getTimeMs())
  }

}
