/*
 * Fills the inherited ActivityInput fields from an Intent. The location id comes from the
 * locationId extra, else for VIEW intents from JSON in the data string, else from a weather url's
 * query; other non-JSON VIEW data may become a file uri. Notification launches are logged to
 * analytics.
 */
package app.main

import analytics.Analytics
import android.content.Intent
import android.net.Uri
import app.fileinfo.DocumentsApiUtils
import rs.lib.mp.json.JsonUtils
import core.Logger
import org.json.JSONException
import org.json.JSONObject
import rs.lib.mp.file.FileUtils
import time.TimeUtils
import yo.activity.YoActivityInputException
import yo.host.HostApp
import yo.lib.mp.model.location.LocationId
import yo.window.ActivityInput
import java.util.regex.Pattern

/**
 * Parses the intent that started the activity: location id, date, time, live mode and opened files.
 */
class IntentInputParser : ActivityInput() {
    /**
     * Fields assigned before a YoActivityInputException is thrown keep their values, and the date,
     * time and flag fields set later are not updated.
     */
    @Throws(YoActivityInputException::class)
    fun parseIntent(intent: Intent) {
        val action = intent.action
        var data = intent.dataString
        locationId = intent.getStringExtra("locationId")
        if (locationId != null) {
            // An explicit locationId extra must start with "#" or "gn:", or the input is refused.
            val hasPrefix = locationId!!.startsWith("#") || locationId!!.startsWith("gn:")
            if (!hasPrefix) throw YoActivityInputException("gn missing, id=$locationId")
        }
        if (Intent.ACTION_VIEW == action && data != null && data != "error") {
            var json: JSONObject? = null
            if (locationId == null) {
                //treat data as JSON
                try {
                    // Non-JSON data throws JSONException, leaving json null so the data goes on to
                    // the url and file checks.
                    json = JSONObject(data)
                    locationId = JsonUtils.getString(json, "geoname_id")
                    // A geoname_id without gn: is normalized; if that yields null, the weather-url
                    // check below still runs.
                    if (locationId != null && !locationId!!.startsWith("gn:")) {
                        locationId = LocationId.normalizeIdOrNull(locationId!!)
                    }
                } catch (e: JSONException) {
                    json = null
                }
                if (locationId == null && data.indexOf("http://") != -1) {
                    val uri = Uri.parse(data)
                    if (WEATHER_URL_PATTERN.matcher(data).matches()) {
                        locationId = uri.getQueryParameter("location_id")
                        if (locationId != null && !locationId!!.startsWith("gn:")) {
                            // Unlike a JSON id, a url id without gn: is refused rather than
                            // normalized.
                            throw YoActivityInputException("gn missing, id=$locationId")
                        }
                    }
                }
            }
            if (json == null) {
                // Web urls and paths recognized by FileUtils.isPath are dropped here, so only
                // other non-JSON data can set a file uri.
                if (data.indexOf("http://") == 0
                    || data.indexOf("https://") == 0
                    || FileUtils.isPath(data)
                ) {
                    data = null
                }
                if (data != null) {
                    Logger.infoFormat("YoActivityInput", "parse: view %s", data)
                    val dataUri = checkNotNull(intent.data)
                    val scheme: String = dataUri.scheme ?: ""
                    if (scheme.startsWith("file")) {
                        setFileUri(dataUri.toString())
                    }
                    if (scheme.startsWith("content")) {
                        val uriString = dataUri.toString()
                        val info = DocumentsApiUtils.getInfoSafe(uriString)
                        val path: String = dataUri.lastPathSegment ?: ""
                        // Names ending in .yla are accepted without document info. Otherwise
                        // missing info clears the file uri and refuses the input, and info that is
                        // neither image nor yla leaves the file uri unchanged.
                        if (path.endsWith(".yla")) {
                            setFileUri(dataUri.toString())
                        } else if (info == null) {
                            setFileUri(null)
                            throw YoActivityInputException("Can not open uri")
                        } else {
                            if (info.isImage() || info.isYla()) {
                                setFileUri(dataUri.toString())
                            }
                        }
                    }
                }
            }
        }
        if (intent.hasCategory("rain_notification") || intent.hasCategory("temperature_leap_notification")) {
            if (intent.hasCategory("rain_notification")) {
                Analytics.logEvent("morning_rain_notification_app_opened", null)
            }
            if (intent.hasCategory("temperature_leap_notification")) {
                Analytics.logEvent("temperature_leap_notification_app_opened", null)
            }
            // Only for notification launches, an id equal to the resolved home id becomes "#home".
            if (locationId != null && locationId == HostApp.getInstance().getModel().getLocationManager().resolveHomeId()) locationId = "#home"
        }
        date = TimeUtils.parseDate(intent.getStringExtra("date"))
        time = TimeUtils.parseTime(intent.getStringExtra("time"))
        isLive = intent.getBooleanExtra("live", false)
        // True only for a MAIN or action-less start with no id other than #home, unset date and
        // time, no file uri and no origin extra.
        isDefaultLaunch = (action == null || Intent.ACTION_MAIN == action)
                && (locationId == null || "#home" == locationId) && TimeUtils.isUnset(time)
                && TimeUtils.isUnset(date) && getFileUri() == null
                && intent.getStringExtra("origin") == null
    }

    companion object {
        private val WEATHER_URL_PATTERN =
            Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE)
    }
}
