/*
 * Base lifecycle for a step run by a LandscapeWizard host: start() sets the running flag and then
 * calls the subclass's onStart, stop() calls onStop, clears the flag and fires a private stopped
 * signal, and finish() stops and then fires finishedEvent. Calling start twice, or stop or finish
 * while idle, throws. The host must be assigned before subclass code reads it.
 */
package app.landscape.crop

import rs.lib.mp.event.Signal

abstract class HostedTask{
    /**
     * The setter gets a different JVM name so it does not clash with the explicit setHost method
     * of the same signature.
     */
    @set:JvmName("assignHost")
    lateinit var host: LandscapeWizard

    fun setHost(value: LandscapeWizard) {
        host = value
    }

    private var running = false

    private val stoppedEvent = Signal<Any?>()
    val finishedEvent = Signal<Any?>()

    private var enabled = true
    private var visible = true
    private var interactive = true

    fun finish() {
        stop()
        finishedEvent.dispatch(null)
    }

    fun stop() {
        if (!running) throw Error("Not running")
        onStop()
        running = false
        stoppedEvent.dispatch(null)
    }

    protected abstract fun onStart()

    protected abstract fun onStop()

    fun isVisible(): Boolean {
        return visible
    }

    fun isInteractive(): Boolean {
        return interactive
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    fun isRunning(): Boolean {
        return running
    }

    /**
     * Renamed for the JVM because its getter would otherwise clash with the isRunning() function.
     */
    @get:JvmName("runningNow")
    val isRunning: Boolean
        get() = running

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun setVisible(value: Boolean) {
        visible = value
    }

    fun setInteractive(value: Boolean) {
        interactive = value
    }

    fun start() {
        if (running) throw Error("Already running")
        running = true
        onStart()
    }
}
