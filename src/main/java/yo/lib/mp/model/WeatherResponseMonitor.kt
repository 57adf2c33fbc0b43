/*
 * Reacts to finished weather loads once start() has subscribed it to WeatherManager. Only
 * successful, non-cancelled loads with a download task are handled. "current" responses update the
 * GMT correction, compare location digests and record the server's providers for the first home.
 * "forecast" responses only record providers. A digest mismatch or a missing location leads to a
 * location info download through the location manager.
 */
package yo.lib.mp.model

import time.TimeUtils

import math.MathUtils

import rs.lib.mp.json.JsonUtils as JsonHelper

import core.Clock
import core.Logger

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.TaskEvent

import crash.CrashReporter as Crashlytics

import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager

import device.DeviceProfile

/**
 * Subscribes to finished weather tasks and handles their responses.
 */

class WeatherResponseMonitor() {

    private val onWeatherTaskFinish = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            // The casts throw if the event is not a TaskEvent carrying a WeatherLoadTask.
            val task = (event as TaskEvent).getTask() as WeatherLoadTask
            val request = task.request
            if (task.error != null || task.isCancelled) return
            // Loads without a download task are ignored.
            val downloadTask = task.getDownloadTask() ?: return
            // Request ids other than "current" and "forecast" are ignored.
            if ("current" == request.requestId) {
                handleCurrentWeatherLoaded(downloadTask)
            }
            if ("forecast" == request.requestId) {
                handleForecastLoaded(downloadTask)
            }
        }
    }

    /**
     * Server returns location digests together with weather data.
     * If a digest differs from ours, the location info is downloaded again.
     */
    private fun checkDigestChange(task: WeatherDownloadTask) {
        // Throws when the download task has no JSON.
        val json = task.json?.let { JsonHelper.asJsonObject(it) } ?: throw IllegalStateException("Required value was null.")
        val request = task.request
        val locationId = request.locationId
        val location = LocationInfoCollection.getOrNull(locationId)
        // For an unknown location, the error is reported and the info downloaded, and no digest is
        // compared.
        if (location == null) {
            Crashlytics.apply {
                setKey("id", request.locationId)
                setKey("resolvedId", locationId)
                logException(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
            }
            YoModel.locationManager.infoDownloader.download(locationId, "checkDigestChange")
            return
        }
        val info = location.serverInfo
        // The location's own digest is checked first; districts also check their city's digest.
        checkDigestChange(locationId, JsonUtils.getString(JsonUtils.findByPath(json, "location/digest"), "value"))
        if (info.isDistrict) {
            // A district without a cityId throws.
            val cityId = info.cityId ?: throw IllegalStateException("cityId missing")
            val cityDigest = JsonUtils.getString(JsonUtils.findByPath(json, "location/cityDigest"), "value")
            if (cityDigest != null) {
                checkDigestChange(cityId, cityDigest)
            }
            else {
                // A missing city digest is reported, and the city info is downloaded anyway.
                Crashlytics.apply {
                    setKey("cityId", cityId)
                    setKey("resolvedId", locationId)
                    setKey("version", DeviceProfile.getVersion())
                    logException(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
                }
                YoModel.locationManager.infoDownloader.download(cityId, "checkDigestChange")
            }
        }
    }

    private fun handleCurrentWeatherLoaded(task: WeatherDownloadTask) {
        updateLocalGmtCorrection(task)
        checkDigestChange(task)
        selectGlobalProviderFromFirstHomeLocation("current", task)
    }

    private fun handleForecastLoaded(task: WeatherDownloadTask) {
        selectGlobalProviderFromFirstHomeLocation("forecast", task)
    }

    private fun selectGlobalProviderFromFirstHomeLocation(providerType: String, task: WeatherDownloadTask) {
        val model = YoModel
        val locationManager = model.locationManager
        // Without a fixed home, no provider is recorded.
        if (locationManager.fixedHomeId == null) return
        val homeId = YoModel.locationManager.resolveHomeId()
        // This one home id is reported and skipped.
        if ("2640729" == homeId) {
            Crashlytics.logException(IllegalStateException("Oxford unexpected"))
            return
        }
        val locationId = task.request.locationId
        // Only responses for the home location are used.
        if (locationId != homeId) return
        val weatherManager = WeatherManager
        // Creates the first-home providers when none exist yet; if that still yields null, nothing
        // is recorded.
        val wp = weatherManager.getFirstHomeWeatherProviders() ?: weatherManager.createFirstHomeWeatherProviders(homeId)
        if (wp == null) return
        val firstHomeId = wp.getFirstHomeId()
        // Recording stops once the home differs from the first home the providers were created
        // for.
        if (homeId != firstHomeId) {
            Logger.info("firstHomeId mismatch, skipped, homeId=$homeId, firstHomeId=$firstHomeId")
            return
        }
        val location = LocationInfoCollection.get(homeId)
        val providerId = location.serverInfo.getProviderId(providerType)
        val defaultProviderId = weatherManager.getDefaultProviderId(providerType)
        // Example: if the server's provider for "current" equals the default one, setProvider gets
        // null rather than that id.
        val serverProviderId = if (defaultProviderId == providerId) {
            Logger.info("serverProviderId is the default one, serverProviderId reset to null")
            null
        } else {
            providerId
        }
        wp.setProvider(providerType, serverProviderId)
        // The provider change takes effect only through this apply().
        weatherManager.apply()
    }

    // Computes the gmt correction in half-hour steps from the difference between
    // the server time and the local time, and applies it when it changed.
    private fun updateLocalGmtCorrection(task: WeatherDownloadTask) {
        Clock.getThreadController().assertThread()
        // Failed downloads never change the correction.
        if (!task.isSuccess) return
        val json = task.json?.let { JsonHelper.asJsonObject(it) } ?: throw IllegalStateException("Required value was null.")
        Clock.getThreadController().assertThread()
        val localGmt = Clock.currentTimeMillis()
        val serverGmt = TimeUtils.parseGmt(JsonUtils.getString(json, "serverTime"))
        if (TimeUtils.isNaN(serverGmt)) {
            Crashlytics.apply {
                setKey("json", JsonUtils.stringify(json))
                logException(IllegalStateException("serverTime is NaN"))
            }
            return
        }
        // Both times are floored to whole minutes before taking the difference.
        val sa = Math.floor(serverGmt / 60000.0).toLong()
        val sl = Math.floor(localGmt / 60000.0).toLong()
        val minutesDelta = (sa - sl).toInt()
        // in half-hour steps
        val correction = MathUtils.truncateFloatToInt(minutesDelta / 30.0f) * 30
        // An unchanged correction skips logging and saving.
        if (TimeUtils.getGmtCorrectionMinutes() == correction) return
        Logger.warning(
            "Significant GMT difference between this computer and Skyview server.\n" +
                "delta: $correction min, gmt correction: ${correction} min\n" +
                "serverGmt=$serverGmt\n" +
                "localGmt=$localGmt"
        )
        // The correction is set for the running TimeUtils, stored in GeneralOptions and then saved
        // through options.apply().
        TimeUtils.setGmtCorrectionMinutes(correction)
        GeneralOptions.setGmtCorrectionMinutes(correction)
        YoModel.options.apply()
    }

    fun start() {
        // Until this is called, no weather task is handled; no removal of the listener is shown.
        WeatherManager.onWeatherTaskFinish.addListener(onWeatherTaskFinish)
    }

    /**
     * Check digest changes. Download city info upon change.
     */
    private fun checkDigestChange(locationId: String, digest: String?) {
        // A null or empty digest from the server is ignored.
        if (digest == null || "" == digest) return
        // Uses get rather than getOrNull, so the location, or the city for districts, must already
        // be in the collection.
        val location = LocationInfoCollection.get(locationId)
        val info = location.serverInfo
        // Matching digests need no download.
        if (info.digest == digest) return
        Logger.info("Location digest mismatch digest=$digest, serverInfo.digest=${info.digest}")
        YoModel.locationManager.infoDownloader.download(locationId, "newDigestReceivedWithWeather")
    }
}
