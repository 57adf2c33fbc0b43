package app.actor

import landscape.LandscapeView3

open class DeferredBodyActor(landscapeView: LandscapeView3, bodyCon: ActorBody) :
    BodyActor(landscapeView, bodyCon) {
    private var cachedWorldZ = Float.NaN

    /**
     * Runs [lambda] once the body is ready, after enabling z-order updates and updating the hit rect.
     */
    /** Runs [onReady] once the body is ready (as runWhenLoaded). */
    fun setOnReady(onReady: Runnable) = runWhenLoaded { onReady.run() }

    fun runWhenLoaded(lambda: () -> Unit) {
        // Z-order updates and the hit rect wait until the body is ready, since its size is unknown
        // before that.
        getBodyCon().whenReady {
            this.isZOrderUpdateEnabled = true
            this.updateHitRect()
            lambda()
        }
    }
}
