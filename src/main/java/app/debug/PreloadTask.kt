/*
 * Drives the home screen's startup as a chain of ManualTask gates added to this task, each closed
 * with done() from a callback. doInit waits for three main-thread idle passes, afterIdleWait sets
 * up sound and waits for the host app, and completeLoading creates the GL landscape surface,
 * starts ads when allowed and notifies the fragment. The surface gate closes when the surface
 * reports creation. createLocationAutodetectTask builds a separate location step that can first
 * ask for location permission. glSurfaceView is set only in createSurface, so createMainModel and
 * the surface listener depend on it having run.
 */
package app.debug

import main.MainModel
import analytics.Analytics
import android.widget.RelativeLayout
import app.landscape.HomeLandscape
import app.permission.PermissionResultListener
import device.DeviceProfile
import client.ClientModel
import core.AppContext
import core.Clock
import core.DebugFlags
import core.Logger
import app.build.BuildFlags
import location.LocationPermissions
import platform.LocationSupport
import platform.SystemInfo
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ManualTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import sound.SoundManager
import yo.host.HostApp
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings
import yo.window.HomePreloadTask as VillageLandscape2

class PreloadTask(private val activity: HostFragmentBase) : VillageLandscape2(activity) {
    /**
     * Assigned only when first-permission handling applies, and read only inside those same
     * branches.
     */
    private lateinit var firstLocationPermissionTask: ManualTask
    /**
     * Non-null while the surface gate is open; cleared after done() so a repeated surface event
     * can be detected.
     */
    private var surfaceCreatedTask: Task? = null
    /**
     * Created in afterIdleWait and closed at the end of completeLoading.
     */
    private lateinit var hostLoadedTask: ManualTask
    lateinit var glSurfaceView:HomeLandscape

    init {
        setName("MainActivity.preload task")
    }

    /**
     * Returns null when the location service is unavailable or auto-detect is off. Otherwise it
     * returns a composite holding the optional permission gate followed by the geo-location task.
     */
    override fun createLocationAutodetectTask(): Task? {
        Analytics.log("create_location_autodetect_task", null)
        val context = AppContext.getContext()
        val locationManager = YoModel.locationManager
        val isAutoDetectOn = LocationSupport.isAutodetectOn(context)
        if (!locationManager.geoLocationMonitor.locationService.isAvailable() || !isAutoDetectOn) {
            Analytics.log("location_detection_unavailable", null)
            return null
        }

        Analytics.log("location_detection_available", null)
        val composite = CompositeTask()
        composite.setName("GeoLocation auto-detect composite")

        // Permission is asked only before location onboarding has been seen and when asking is
        // possible.
        val handleFirstLocationPermission =
            !GeneralSettings.isLocationOnboardingSeen() && LocationSupport.canAskPermission
        if (handleFirstLocationPermission) {
            firstLocationPermissionTask = ManualTask().apply {
                setName("App.myFirstLocationPermissionTask")
            }
            composite.add(firstLocationPermissionTask)
        }

        composite.add(createGeoLocationTask(), false, "successive")

        if (handleFirstLocationPermission) {
            // The gate is started before the request, so the callback's done() acts on a running
            // task.
            firstLocationPermissionTask.start()

            val permissions = LocationPermissions.getPermissions()
            updateModel().invalidate()
            setRequestingPermissions(true)
            activity.requestPermissions(
                permissions,
                object : PermissionResultListener {
                    override fun onRequestResult(grantResults: IntArray) {
                        // The gate closes whatever grantResults holds, so detection continues
                        // whether or not permission was granted.
                        setRequestingPermissions(false)
                        firstLocationPermissionTask.done()
                    }
                }
            )
        }
        return composite
    }

    /**
     * Runs when the idle-wait gate finishes, and does nothing further unless that gate succeeded.
     */
    private fun afterIdleWait(event: TaskEvent) {
        if (!event.getTask().isSuccess()) return
        configureSound()
        hostLoadedTask = ManualTask()
        // The new gate is added before waiting, so loading stays open until completeLoading closes
        // it.
        add(hostLoadedTask)
        HostApp.instance().whenReady(object : core.Runnable {
            override fun run() {
                // Skips completion if the preload was cancelled while waiting for the host app.
                if (isCancelled) return
                completeLoading()
            }
        })
    }

    private fun configureSound() {
        app.setSoundOn(true)
        app.audioManager = SoundManager(activity.audioContext, "sound")
    }

    private fun completeLoading() {
        createSurface()
        showAdsIfNeeded()
        activity.onHostLoaded()
        // Closed last, after createSurface has already added the surface gate, so the preload
        // keeps waiting on the surface.
        hostLoadedTask.done()
    }

    private fun showAdsIfNeeded() {
        val licenseManager = YoModel.licenseManager
        // Ads start only when every condition holds: a free, non-trial license, ads available, and
        // no debug, build or device restriction.
        if (!(licenseManager.isFree
                    && YoModel.isAdsAvailable
                    && !licenseManager.isTrial
                    && !DebugFlags.noAds
                    && !DebugFlags.skipAds
                    && !BuildFlags.adsOff
                    && !DeviceProfile.isAdsRestricted())
        ) {
            return
        }

        val gdprController = YoModel.ad.gdprController
        // Throws if the ad manager is missing when ads would start.
        app.adManager ?: throw IllegalStateException("Required value was null.")
        app.startAds()
    }

    private fun createSurface() {
        val lp = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        // -1 keeps MATCH_PARENT. A debug width of 720, for example, fixes the surface at 720 px.
        if (DebugFlags.surfaceWidth != -1) lp.width = DebugFlags.surfaceWidth
        if (DebugFlags.surfaceHeight != -1) lp.height = DebugFlags.surfaceHeight

        val container = activity.container
        glSurfaceView =
            HomeLandscape(activity)
        if (DebugFlags.glDebug) {
            glSurfaceView.renderer.setDebugListener(activity.debugListener)
            glSurfaceView.setDebugFlags(3)
        }

        container.addView(glSurfaceView, lp)

        // Started immediately and closed by surfaceCreatedListener once the GL surface exists.
        val task = ManualTask()
        task.setName("Surface Created")
        task.start()

        add(task)
        surfaceCreatedTask = task

        glSurfaceView.onSurfaceCreated.add(surfaceCreatedListener)
    }

    /**
     * Handles only the first surface event: it unsubscribes, passes the surface's thread
     * controller to the app, restores the compass style and then closes the gate on the main
     * thread.
     */
    private val surfaceCreatedListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            glSurfaceView.onSurfaceCreated.remove(this)
            Logger.info("win.preload.onGLSurfaceCreated(), threadController=${glSurfaceView.threadController}")
            Logger.info(SystemInfo.getSummary())

            app.setThreadController(glSurfaceView.threadController)

            restoreCompassStyle()

            Clock.mainThread().post {
                // A null task means the gate was already closed, so a second event only logs a
                // warning.
                if (surfaceCreatedTask == null) {
                    Logger.warning("onGLSurfaceCreated() called for the second time")
                    return@post
                }
                if (isCancelled) return@post
                surfaceCreatedTask?.done()
                surfaceCreatedTask = null
            }
        }
    }


    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // The isInitialized check is needed because the finish can happen before createSurface,
        // and reading an unset lateinit would throw.
        if (::glSurfaceView.isInitialized)
            glSurfaceView.onSurfaceCreated.remove(surfaceCreatedListener)
    }

    override fun doInit() {
        super.doInit()
        val requestTask = ManualTask()
        // afterIdleWait receives this gate's finish event, so every later stage hangs off these
        // idle passes.
        requestTask.setOnFinishCallbackFun { r: TaskEvent ->
            afterIdleWait(r)
        }
        add(requestTask)
        val t = requestTask
        // three idle passes before the host loading starts
        Clock.mainThread().postIdle {
            Clock.mainThread().postIdle {
                Clock.mainThread().postIdle {
                    if (!isCancelled) {
                        t.done()
                    }
                }
            }
        }
    }

    override fun createMainModel(clientItem: String): MainModel {
        // Needs createSurface to have run, since glSurfaceView is lateinit.
        return ClientModel(activity, glSurfaceView, clientItem)
    }
}
