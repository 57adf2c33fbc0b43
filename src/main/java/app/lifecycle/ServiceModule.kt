/*
 * Acts as a factory that binds platform interfaces to concrete implementations: analytics,
 * logging, task loading, crash logging, weather provider, maps, feedback and the activity
 * presenter. Every method builds a new instance on each call, and the module keeps no state, so
 * callers own what they receive.
 */
package app.lifecycle

import android.app.Activity
import android.content.Context
import androidprovider.PureAndroidWeatherProvider
import apploader.DefaultTaskLoader
import appprovider.DefaultWeatherProvider
import core.LogSink
import diagnostics.FeedbackReporter
import feedback.AppFeedbackReporter
import loader.TaskLoader
import logging.DefaultLogSink
import map.api.GoogleMapWrapper
import maps.MapFactory
import platform.AnalyticsTracker
import platform.CrashLogger
import presenter.ActivityPresenter
import provider.WeatherProvider
import yo.host.map.YoGoogleMap

class ServiceModule {
    fun createAnalyticsTracker(): AnalyticsTracker {
        return FirebaseAnalyticsTracker()
    }

    fun createLogSink(): LogSink {
        return DefaultLogSink()
    }

    fun createTaskLoader(): TaskLoader {
        return DefaultTaskLoader()
    }

    fun createCrashLogger(): CrashLogger {
        return CrashReporter()
    }

    fun createWeatherProvider(context: Context, id: String): WeatherProvider {
        // Only the exact id "pure_android" selects the pure Android provider; any other id,
        // including an unknown one, gives the default provider.
        return if (id == "pure_android") {
            PureAndroidWeatherProvider(context)
        } else {
            DefaultWeatherProvider(context)
        }
    }

    fun createMapFactory(): MapFactory {
        return GoogleMapFactory()
    }

    /**
     * The internal constructor lets only code in the same module create this factory, as
     * createMapFactory does.
     */
    class GoogleMapFactory internal constructor() : MapFactory {
        override fun createMapView(activity: Activity): GoogleMapWrapper {
            return YoGoogleMap(activity)
        }
    }

    fun createFeedbackReporter(): FeedbackReporter {
        return AppFeedbackReporter()
    }

    fun createActivityPresenter(activity: Activity): ActivityPresenter {
        return ActivityPresenter(activity)
    }

}
