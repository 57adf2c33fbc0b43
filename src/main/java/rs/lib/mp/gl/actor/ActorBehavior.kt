package rs.lib.mp.gl.actor

import script.YachtMover

/**
 * The actor's behaviour: it runs one script at a time on the actor ([startScriptOn]), ticking it as
 * its child, and hears through the script's listener when it is done, to pick what comes next.
 */
abstract class ActorBehavior(actor: ActorObject) : ActorScript(actor) {
    /** The script now running for this behaviour, null between scripts. */
    var currentScript: YachtMover? = null
        private set

    /** The behaviour is put on its actor; called as it starts. */
    protected open fun onAttach() {
    }

    override fun attach() {
        super.attach()
        onAttach()
    }

    /**
     * Cancels the running script and starts [script]; when it finishes (not when cancelled),
     * [listener] hears of it.
     */
    fun startScriptOn(script: YachtMover, listener: ActorScript.Listener?) {
        currentScript?.let { if (it.isRunning) it.cancel() }
        currentScript = script
        script.onFinishSignal.addOnceFunction { if (currentScript === script) currentScript = null }
        runChild(script, object : YachtMover.Listener {
            override fun onComplete(s: YachtMover) {
                listener?.onFinish(this@ActorBehavior)
            }
        })
    }
}
