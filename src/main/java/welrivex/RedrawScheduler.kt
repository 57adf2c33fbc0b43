/*
 * Fires changedEvent after a randomized delay, timed by one reused DelayScript that runs on the
 * ticker. setCount and setLimit mark the state dirty and reschedule at once, but setBaseDelay only
 * marks it dirty, so a new base delay takes effect on the next scheduleRedraw. No dispatch is
 * started while count is not below limit.
 */
package welrivex

import timer.FrameTicker as Ticker
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import sampling.RandomUtils
import script.DelayScript
import script.YachtMover as Script

class RedrawScheduler(private val ticker: Ticker) {
	@JvmField var changedEvent = Signal<Any?>()
	@JvmField var fixedDelay: Long = -1
	private var delayScript: DelayScript? = null
	private var count = 0
	private var limit = 0
	private var baseDelay = 1000.0f
	private var dirty = false
	private val delayListener = object : EventListener<Any> {
		override fun onEvent(e: Any) {
			val e = e as Script.ScriptEvent
			val script = e.script as DelayScript
			if (script.isCancelled) return
			changedEvent.dispatch(null)
		}
	}

	fun cancel() {
		val script = delayScript
		if (script != null) {
			if (script.isRunning) {
				script.cancel()
			}
			delayScript = null
		}
	}

	fun requestUpdate() {
		scheduleRedraw()
	}

	fun setBaseDelay(value: Float) {
		if (baseDelay == value) return
		baseDelay = value
		dirty = true
	}

	fun setLimit(value: Int) {
		if (limit == value) return
		limit = value
		dirty = true
		scheduleRedraw()
	}

	fun setCount(value: Int) {
		if (count == value) return
		count = value
		dirty = true
		scheduleRedraw()
	}

	private fun scheduleRedraw() {
		// A request with nothing changed leaves a running delay alone, so requestUpdate does not
		// restart it.
		if (!dirty && delayScript != null && delayScript!!.isRunning) return
		dirty = false

		var script = delayScript
		if (script == null) {
			script = DelayScript(1000)
			script.setTicker(ticker)
			script.onFinishSignal.addListener(delayListener)
			delayScript = script
		}

		if (script.isRunning) {
			script.cancel()
		}

		val enabled = count < limit
		script.setPlay(enabled)
		if (!enabled) return
		// Example: baseDelay 1000 and limit 4 give a base of 250, so the delay falls between 125
		// and 375, unless fixedDelay is set to something other than -1.
		val base = baseDelay / limit
		val variation = 0.5f * base
		val delay = RandomUtils.range(base - variation, base + variation).toLong()
		script.setDelay(if (fixedDelay != -1L) fixedDelay else delay)
		script.start()
	}
}
