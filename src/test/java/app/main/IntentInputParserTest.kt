/*
 * Each case builds an Intent, gives it to a new IntentInputParser and reads what the parser filled
 * in: locationId, getFileUri, date, time, isLive and isDefaultLaunch. VIEW intents carry their
 * input as the data URI, and MAIN intents carry it as extras. Location ids without "gn:" and
 * unreadable content URIs throw YoActivityInputException, while unreadable date or time text is
 * only left unset.
 */
package app.main

import android.content.Intent
import android.net.Uri
import core.ContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import time.TimeUtils
import yo.activity.YoActivityInputException

/** The start intent read for location, landscape file, date and time; malformed ones refused. */
@RunWith(RobolectricTestRunner::class)
class IntentInputParserTest {
    /**
     * A new parser for every intent, so nothing read before carries over.
     */
    private fun parse(intent: Intent) = IntentInputParser().apply { parseIntent(intent) }
    /**
     * Uri.parse takes any string, so even the JSON case travels as the intent's data.
     */
    private fun view(data: String) = Intent(Intent.ACTION_VIEW, Uri.parse(data))

    @Test
    fun locationIsReadFromWeatherUrlAndJsonButNotFromGeoUri() {
        assertEquals("gn:2988507", parse(view("http://yowindow.com/weather?location_id=gn:2988507")).locationId)
        // A JSON geoname_id of "2988507" gives the same "gn:2988507" as the URL parameter.
        assertEquals("gn:2988507", parse(view("""{"geoname_id":"2988507"}""")).locationId)
        // A geo URI gives neither a location nor a file, yet it still does not count as a default
        // launch.
        val geo = parse(view("geo:48.85,2.35"))
        assertNull(geo.locationId)
        assertNull(geo.getFileUri())
        assertFalse(geo.isDefaultLaunch)
    }

    @Test
    fun landscapeFileUrlIsOpenedAndWebUrlIsNot() {
        // File and content URIs come back exactly as given; an https URL gives no file.
        assertEquals("file:///sdcard/Download/Paris.yla", parse(view("file:///sdcard/Download/Paris.yla")).getFileUri())
        val doc = "content://com.android.providers.downloads.documents/document/Paris.yla"
        assertEquals(doc, parse(view(doc)).getFileUri())
        assertNull(parse(view("https://yowindow.com/landscape/Paris.yla")).getFileUri())
    }

    @Test
    fun extrasGiveLocationDateTimeAndLiveAndPlainLaunchIsDefault() {
        val input = parse(Intent(Intent.ACTION_MAIN).putExtra("locationId", "gn:2988507")
            .putExtra("date", "2024-05-01").putExtra("time", "2024-05-01T13:30").putExtra("live", true))
        assertEquals("gn:2988507", input.locationId)
        // "2024-05-01" equals makeTime(2024, 5, 1), so the month is taken as written.
        assertEquals(TimeUtils.makeTime(2024, 5, 1), input.date)
        assertEquals(TimeUtils.makeTime(2024, 5, 1, 13, 30), input.time)
        assertTrue(input.isLive)
        assertFalse(input.isDefaultLaunch)
        assertTrue(parse(Intent(Intent.ACTION_MAIN)).isDefaultLaunch)
    }

    @Test
    fun malformedIntentsAreRefusedOrLeftUnset() {
        // A bare "2988507" lacks the "gn:" prefix and is refused, both as an extra and as a URL
        // parameter.
        assertThrows(YoActivityInputException::class.java) { parse(Intent().putExtra("locationId", "2988507")) }
        assertThrows(YoActivityInputException::class.java) { parse(view("http://yowindow.com/weather?location_id=2988507")) }
        // The application is set in ContextHolder before the content URI is parsed; the earlier
        // cases run without it.
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        assertThrows(YoActivityInputException::class.java) { parse(view("content://nowhere/photo")) }
        // Unlike a bad id, unreadable date and time text throws nothing and leaves both fields
        // unset.
        val input = parse(Intent(Intent.ACTION_MAIN).putExtra("date", "May first").putExtra("time", "noon"))
        assertTrue(TimeUtils.isUnset(input.date) && TimeUtils.isUnset(input.time))
    }
}
