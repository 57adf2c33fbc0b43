package core

/**
 * Tells the ad code when it may start: [isReady] once the host has loaded, else the listener is
 * called when it has.
 */
abstract class AdsGate {
    abstract val isReady: Boolean

    abstract fun addReadyListener(onReady: Runnable)
}
