package services

import android.app.Activity
import android.content.Context
import appupdate.UpdateManager
import app.lifecycle.CrashReporter
import app.lifecycle.ServiceModule
import geo.AndroidGeoLocationService
import geo.GeoLocationService
import maps.MapFactory
import platform.AnalyticsTracker
import platform.CrashLogger
import rs.lib.mp.task.Task
import signin.SignInClientHolder
import tracking.IRemoteConfigRepository
import yo.lib.mp.model.YoModel

/** Makes the platform's services for the host: analytics, crash reports, location, maps, config, sign-in. */
class LocationServices {
    private val module = ServiceModule()
    private val signInHolders = HashMap<Activity, SignInClientHolder>()
    private val analyticsTracker by lazy { module.createAnalyticsTracker() }

    /** Tells analytics which screen the user is on. */
    val viewer = ScreenViewer()

    inner class ScreenViewer {
        /** The user came to [screenId] on [activity] (null: back to the activity's own screen). */
        fun transit(activity: Activity, screenId: String?) {
            analyticsTracker.logScreenView(activity, screenId)
        }
    }

    fun createAnalyticsReporter(): AnalyticsTracker = module.createAnalyticsTracker()

    fun createCrashReporter(): CrashLogger = CrashReporter()

    /** "network" and "gps" name the system providers; any other id gets the fused (passive) one. */
    fun createLocationService(context: Context, id: String): GeoLocationService {
        val provider = when (id) {
            "gps" -> "gps"
            "network" -> "network"
            else -> "passive"
        }
        return AndroidGeoLocationService(context, id, provider)
    }

    fun createMapFactory(): MapFactory = module.createMapFactory()

    fun createRemoteConfigRepository(): IRemoteConfigRepository = object : IRemoteConfigRepository {
        override fun createDownloadTask(): Task = YoModel.remoteConfig.service.createDownloadTask()
    }

    private val updateManager by lazy { UpdateManager(core.ContextHolder.getContext()) }

    /** The store's in-app update service, made once. */
    fun getAppUpdateManager(): UpdateManager = updateManager

    fun getSignInClientHolder(activity: Activity): SignInClientHolder {
        signInHolders.keys.removeAll { it.isDestroyed }
        return signInHolders.getOrPut(activity) { SignInClientHolder(activity) }
    }
}
