/*
 * Shows one figure on a balcony at random intervals. It places the figure, runs an IntPair script
 * on it, and removes it when that script finishes. A TimerScript made in onStart calls
 * scriptListener, which spawns the figure and schedules the next run. When the figure's script
 * finishes, BalconyBusyListener disposes the figure, clears spawnedBalcony and reschedules.
 * spawnedBalcony is the shared busy marker: spawning is refused while it is set, and the timer
 * only starts while it is null. onStart must run before any scheduling, because spawnScript is
 * lateinit.
 */
package town.landscape

import landscape.LandscapePart
import app.theme.Engineer
import people.IntPair
import rs.lib.mp.event.AnyEventListener as EventListener
import rs.lib.mp.event.add
import rs.lib.mp.event.remove
import script.YachtMover as Script
import script.Timer as TimerScript
import sampling.sampleRange
import welrivex.WelriVex
import town.TownLandscape
import util.FloatRange
import core.Logger

/**
 * Shows a person on the balcony after random delays; only one at a time.
 */
class BalconyLandscape:LandscapePart() {
	companion object {
		/**
		 * Each scheduling samples the timer delay from this range and truncates it with toLong, so
		 * a sample of 2500.7 becomes 2500.
		 */
		private val spawnDelayRange = FloatRange(1000f, 600000f)
	}
	private var spawnedBalcony: Engineer? = null
	private lateinit var spawnScript: TimerScript
	private val scriptListener = object:Script.ScriptListener {
		override fun onScriptFinish(s: Script) {
			// A timer that finished by being cancelled spawns nothing and does not reschedule.
			if (s.isCancelled) return
			spawnBalcony()
			updateSpawnScript()
		}
	}
	private val balconyListener = BalconyBusyListener()

	inner class BalconyBusyListener:EventListener {
		fun handleScriptEvent(event: Script.ScriptEvent) {
			// The listener is removed from the finished script and added again to the next spawn's
			// new script, so each script holds it only once.
			event.script.onFinishSignal.remove(this)
			spawnedBalcony?.let { asset ->
				if (!asset.isDisposed) asset.dispose()
			}
			// This must be cleared before updateSpawnScript, which schedules only while
			// spawnedBalcony is null.
			spawnedBalcony = null
			updateSpawnScript()
		}

		override fun onEvent(event: Any) {
			handleScriptEvent(event as Script.ScriptEvent)
		}
	}

	private fun createBalcony(): Engineer {
		return (landscape as TownLandscape).streetController().manFactory().create(1)
	}

	/**
	 * A manual spawn skips the timer but is still refused while a figure is out.
	 */
	private fun onSpawnKeyPressed() {
		spawnBalcony()
	}

	private fun spawnBalcony() {
		if (spawnedBalcony != null) {
			Logger.warning("Balcony.spawn(), Balcony is busy")
			return
		}

		val f = globalScale
		val man = createBalcony()
		man.reset()
		// Positions scale with globalScale; for example, 2 gives screen x 80, screen y 418 and
		// script start y 20.
		val startX = (40 * f).toInt()
		man.projector = null
		man.screenX = startX.toFloat()
		man.screenY = 209 * f
		// The 0.9 factor is a Double, so the product is converted back to Float.
		man.scale = (man.scale * 0.9).toFloat()
		man.isZOrderUpdateEnabled = false
		// Index 0 puts the figure before all the container's existing children.
		getContainer().addChildAt(man, 0)
		spawnedBalcony = man
		val script = IntPair(man)
		script.setStartX(startX)
		script.setStartY((10 * f).toInt())
		// The finish listener is registered before runScript, so the end of this run reaches
		// balconyListener.
		script.onFinishSignal.add(balconyListener)
		man.runScript(script)
	}

	private fun updateSpawnScript() {
		// A running timer is cancelled first so that it restarts with a freshly sampled delay, not
		// its old one.
		if (WelriVex.initMenController && spawnedBalcony == null && isPlaying) {
			if (spawnScript.isRunning) spawnScript.cancel()
			spawnScript.setDelay(sampleRange(spawnDelayRange).toLong())
			spawnScript.setEnabled(true)
			spawnScript.start()
		}
		else {
			if (spawnScript.isRunning) spawnScript.cancel()
		}
	}

	override fun onDisposed() {
		// If onStart never ran, spawnScript is uninitialized, and reading it would throw
		// UninitializedPropertyAccessException.
		if (!started) return
		spawnScript.listener = null
	}

	override fun matchesName(s:String):Boolean {
		// The key string "r" forces a spawn and reports a match; any other string is declined.
		if (s == "r") {
			onSpawnKeyPressed()
			return true
		}
		return false
	}

	override fun onStart() {
		spawnScript = TimerScript()
		spawnScript.setTicker(context2.renderer.ticker)
		spawnScript.listener = scriptListener
	}

	override fun onAttachShallow() {
		updateSpawnScript()
	}

	override fun onDetachShallow() {
		// Detaching cancels the timer and removes any figure at once, without waiting for its
		// script to finish.
		if (spawnScript.isRunning) spawnScript.cancel()
		spawnedBalcony?.dispose()
		spawnedBalcony = null
	}
}
