/*
 * Rotates one clock hand display object to match the moment. SPEEDS converts units into degrees,
 * and the NaN angle makes the first applyTime always set the rotation. Moment changes set the
 * rotation directly. onClockTick animates minute and second hands through a ticker-driven step.
 * That step is a 200 ms sweep from the previous unit to the new one, then a 400 ms damped wobble.
 */
package app.clock

import core.Clock
import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import time.TimeUtils
import kotlin.math.PI
import kotlin.math.sin

class ClockHandle(private val clock: ClockController, private val type: String, private val dob: DisplayObject) {
  companion object {
    // degrees per hour, minute or second
    private val SPEEDS = linkedMapOf<String, Int>(
         "minutes" to 6,
         "hours" to 30,
         "seconds" to 6
    )
  }
  private val clockListener: EventListener<Any?>
  private var moving = false
  private var startTime = 0L
  private var angle = Float.NaN
  private val motionListener: EventListener<Long>

  init {
    clockListener = object : EventListener<Any?> {
      override fun onEvent(e: Any?) {
        val time = clock.getMoment().getTimeMs()
        applyTime(time)
      }
    }

    clock.getMoment().onChange.add(clockListener)
    applyTime(clock.getMoment().getTimeMs())

    motionListener = object : EventListener<Long> {
      override fun onEvent(e: Long) {
        val duration = 200L
        val dt = Clock.now() - startTime
        // getValue throws for a type missing from SPEEDS.
        val speed = SPEEDS.getValue(type)
        if (dt > duration) {
          val dt2 = dt - duration
          val duration2 = 2 * duration
          // Wobble phase: dt3 runs 0 to 1 and the overshoot decays from 2 degrees. At dt = 250,
          // dt3 = 0.125, so the hand sits 1.75 degrees past the target; the motion ends at dt >=
          // 600 ms.
          val initialAngle = angle * speed
          val frequency = 4.0
          val amplitude = 2
          val dt3 = dt2.toFloat() / duration2
          var a = (initialAngle + sin(dt3 * frequency * PI) * (1 - dt3) * amplitude).toFloat()
          dob.setRotation((a * PI / 180).toFloat())
          if (dt - duration >= 2 * duration ) {
            moving = false
            clock.getTicker().onTick.remove(this)
          }
        } else {
          val dt2 = dt
          // Sweep phase assumes the previous position was angle - 1. For minute 15 at dt = 100,
          // this gives 84 + 3 = 87 degrees.
          var a = (angle-1)*speed + speed * ((dt2.toFloat()) / duration)
          dob.setRotation((a * PI / 180).toFloat())
        }
      }
    }
  }

  private fun computeAngle(time: Long): Float {
    if (type == "hours") {
      // Hours are fractional, so 3.5 gives 105 degrees; minutes and seconds are truncated to whole
      // units.
      return TimeUtils.getFractionalHours(time)
    } else if (type == "minutes") {
      return TimeUtils.getMinutes(time).toInt().toFloat()
    } else if (type == "seconds") {
      return TimeUtils.getSeconds(time).toInt().toFloat()
    }
    return 0f
  }

  /**
   * Apply in direct way, i.e. rotation = time angle
   */
  private fun applyTime(time: Long) {
    val angle = computeAngle(time)
    if (!this.angle.isNaN() && angle == (this.angle)) return
    this.angle = angle
    val speed = SPEEDS.getValue(type)
    dob.setRotation(((angle * speed) * PI / 180).toFloat())
  }

  private fun startMotion() {
    // Prevents adding motionListener to the ticker twice.
    if (moving) {
      Logger.warn("ClockHandle.startMotion(), alread running");
      return;
    }
    moving = true;
    startTime = Clock.now()
    clock.getTicker().onTick.add(motionListener)
  }

  fun dispose() {
    clock.getMoment().onChange.remove(clockListener)
    if (moving) {
      moving = false
      clock.getTicker().onTick.remove(motionListener)
    }
  }

  fun onClockTick(time: Long) {
    // A new tick while animating cancels the motion and snaps to the current time.
    if (moving) {
      moving = false
      clock.getTicker().onTick.remove(motionListener)
      applyTime(time)
      return
    }
    // An hour handle skips the animated step and is set directly.
    if (type === "hours") {
      applyTime(time)
      return
    }
    val angle = computeAngle(time)
    if (!this.angle.isNaN() && angle == (this.angle)) return
    this.angle = angle
    startMotion()
  }

}
