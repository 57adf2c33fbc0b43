/*
 * Connects the home window's banner controller to window events while the banner runs. start
 * pushes the current window state (orientation, stopped state, step counter, hidden flag, native
 * windows) into the banner, starts it, and subscribes listeners that keep that state current. stop
 * removes those listeners and disposes the banner. setHidden only stores the flag, so it takes
 * effect at the next start.
 */
package app.ads

import rs.lib.mp.event.SignalListener as EventListener
import yo.lib.mp.model.ad.BannerController
import yo.window.HomeController

class AdBannerController(win: HomeController) {
    var window: HomeController
        private set
    private val banner: BannerController
    private var active = false
    private var started = false
    private var hidden = false

    init {
        this.window = win
        banner = win.getBannerController()
    }

    /**
     * The banner counts as paused whenever the window reports native windows. The layout and size
     * listeners recheck this after the window count changes or a window closes.
     */
    private fun updateWindowPaused() {
        banner.setWindowPaused(window.hasNativeWindows())
    }

    /**
     * A banner ad click is turned into the window's landscape-finish signal.
     */
    private val adClickedListener = object : EventListener {
        override fun onEvent(event: Any?) {
            window.onLandscapeFinish.dispatch(null)
        }
    }

    private val resumeListener = object : EventListener {
        override fun onEvent(event: Any?) {
            banner.setWindowStopped(false)
        }
    }

    private val stopListener = object : EventListener {
        override fun onEvent(event: Any?) {
            banner.setWindowStopped(true)
        }
    }

    private val layoutListener = object : EventListener {
        override fun onEvent(event: Any?) {
            updateWindowPaused()
        }
    }

    private val sizeListener = object : EventListener {
        override fun onEvent(event: Any?) {
            updateWindowPaused()
        }
    }

    private val orientationListener = object : EventListener {
        override fun onEvent(event: Any?) {
            banner.setPortraitOrientation(window.isSelectLandscapeEnabled())
        }
    }

    fun stop() {
        active = true
        // This guard lets stop be called before start or more than once: the listeners are removed
        // and the banner disposed only once per start.
        if (!started) return
        started = false
        banner.getOnAdClicked().removeListener(adClickedListener)
        banner.dispose()
        window.onSoundChange.removeListener(resumeListener)
        window.onAppStopped.removeListener(stopListener)
        window.onWindowCountChange.removeListener(layoutListener)
        window.onWindowClosed.removeListener(sizeListener)
        window.onSurfaceChange.removeListener(orientationListener)
        active = true
    }

    fun setHidden(value: Boolean) {
        hidden = value
    }

    fun start() {
        started = true
        banner.setPortraitOrientation(window.isSelectLandscapeEnabled())
        banner.getOnAdClicked().addListener(adClickedListener)
        banner.setWindowStopped(window.isAppStopped())
        // Opening windows from the banner is allowed unless the step counter is exactly 2.
        banner.setCanOpenWindow(window.getStepCounter()!=2)
        banner.setVisible(!hidden)
        banner.start()
        window.onSoundChange.addListener(resumeListener)
        window.onAppStopped.addListener(stopListener)
        window.onWindowCountChange.addListener(layoutListener)
        window.onWindowClosed.addListener(sizeListener)
        window.onSurfaceChange.addListener(orientationListener)

        updateWindowPaused()
    }
}
