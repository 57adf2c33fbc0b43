/*
 * Parses manifest JSON with LandscapeManifestIo.loadJson and LandscapeManifest.deserialize, then
 * checks the fields that were read. It also checks that sealing blocks setters, that copies are
 * unsealed, and that a manifest survives a round trip through serializeToString. The last tests
 * cover how missing or malformed parts are dropped or raise exceptions. loadJson turns broken JSON
 * into an empty manifest, while deserialize throws.
 */
package yo.lib.mp.model.landscape

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.pixi.Point2

/** Landscape manifests read from JSON: a good one, a malformed one and bad parts. */
@RunWith(RobolectricTestRunner::class)
class LandscapeManifestTest {
    /**
     * One explicit view plus top-level fields, which make up the default view; the propertiesUi
     * array mixes an object with a bare number.
     */
    private val good = """
        {
          "type": "picture",
          "name": "Meadow",
          "version": 3,
          "formatVersion": 2,
          "allowPublish": true,
          "horizonLevel": 420,
          "parallax": {"quality": 2, "focus": 0.5, "radiusFactor": 0.1},
          "portrait": {"pivot": {"x": 300, "y": 400}, "undisclosedSize": {"width": 1024, "height": 768}},
          "propertiesUi": [{"id": "snow"}, 5],
          "views": [{"id": "night", "wantSky": false, "horizonLevel": 100}]
        }
    """.trimIndent()

    @Test
    fun goodManifestIsReadAndSealed() {
        val m = LandscapeManifestIo.loadJson(good.byteInputStream())
        assertEquals("Meadow", m.name)
        assertEquals("picture", m.type)
        assertEquals(3, m.version)
        assertTrue(m.isPublishingAllowed)
        // There are two views: first the unnamed default view built from the top-level fields,
        // then "night".
        assertEquals(2, m.views.size)
        assertNull(m.defaultView.id)
        assertEquals(420, m.defaultView.horizonLevel)
        assertTrue(m.defaultView.wantSky)
        assertEquals(2, m.defaultView.parallaxInfo!!.quality)
        // A single number for radiusFactor sets both axes, so 0.1 becomes (0.1, 0.1).
        assertPoint(0.1f, 0.1f, m.defaultView.parallaxInfo!!.radiusFactor)
        assertTrue(m.hasView("night"))
        assertFalse(m.views[1].wantSky)
        // Orientation 1 comes from the "portrait" key; orientation 2 has no key in this JSON and
        // stays null.
        val portrait = m.getOrientationInfo(1)!!
        assertPoint(300f, 400f, portrait.pivot)
        // The size's x holds the JSON width.
        assertEquals(1024f, portrait.undisclosedSize.x)
        assertNull(m.getOrientationInfo(2))
        // Only the object entry of propertiesUi becomes an item; the bare 5 is dropped.
        assertEquals(1, m.propertiesUi!!.items.size)

        try {
            // Setters on a sealed manifest throw IllegalStateException, which the empty catch
            // accepts.
            m.name = "Other"
            fail("a sealed manifest does not change")
        } catch (e: IllegalStateException) {
        }
        // A copy is free to change.
        val copy = m.copy()
        copy.name = "Other"
        assertEquals("Other", copy.name)
        assertEquals(2, copy.views.size)
        assertEquals(1, copy.propertiesUi!!.items.size)
    }

    @Test
    fun writtenManifestReadsBackTheSame() {
        val m = LandscapeManifestIo.loadJson(good.byteInputStream())
        val text = m.serializeToString()
        val json = JsonUtils.parseObject(text)!!
        // The default format version and default flags are left out.
        assertFalse(JsonUtils.hasKey(json, "formatVersion"))
        assertFalse(JsonUtils.hasKey(json, "panDown"))
        val back = LandscapeManifest()
        back.deserialize(text)
        assertEquals("Meadow", back.name)
        assertEquals(3, back.version)
        assertEquals(420, back.defaultView.horizonLevel)
        // The orientation infos come from two different manifests yet compare equal, so they are
        // compared by value.
        assertEquals(m.getOrientationInfo(1), back.getOrientationInfo(1))
    }

    @Test
    fun malformedManifestGivesAnEmptyOneOrFails() {
        // For truncated JSON, loadJson returns a blank manifest instead of throwing, and it still
        // holds its default view.
        val m = LandscapeManifestIo.loadJson("{\"name\": \"Meadow\", ".byteInputStream())
        assertNull(m.name)
        assertEquals(1, m.views.size)
        // Not sealed: it can still be filled in.
        m.name = "Filled"
        assertEquals("Filled", m.name)

        try {
            // deserialize throws IllegalStateException for JSON that is not an object, and
            // IllegalArgumentException for text that does not parse.
            LandscapeManifest().deserialize("[1, 2]")
            fail("an array is not a manifest")
        } catch (e: IllegalStateException) {
        }
        try {
            LandscapeManifest().deserialize("{oops")
            fail("malformed JSON is not a manifest")
        } catch (e: IllegalArgumentException) {
        }
    }

    @Test
    fun badPartsAreDroppedOrRejected() {
        // An undisclosed size without width drops the whole orientation.
        val m = LandscapeManifestIo.loadJson(
            """{"landscape": {"pivot": {"x": 1, "y": 2}, "undisclosedSize": {"height": 5}}}""".byteInputStream()
        )
        // Without a width the undisclosed size is invalid, so the orientation under "landscape"
        // (number 2) is not kept.
        assertNull(m.getOrientationInfo(2))
        // With no "type" key the manifest falls back to "picture".
        assertEquals("picture", m.type)

        val p = ParallaxInfo()
        // radiusFactor may also be an object holding x and y.
        p.readJson(JsonUtils.parseObject("""{"radiusFactor": {"x": 0.2, "y": 0.3}}""")!!)
        assertPoint(0.2f, 0.3f, p.radiusFactor)
        // speedRps stays at 0.25 when the JSON gives no value for it.
        assertEquals(0.25f, p.speedRps)
        // Each readJson starts from scratch: the radiusFactor from the previous read is gone when
        // the new JSON lacks it.
        p.readJson(JsonUtils.parseObject("""{"quality": 3}""")!!)
        assertNull(p.radiusFactor)
        assertEquals(3, p.quality)
        try {
            // A radiusFactor object missing y throws NumberFormatException rather than being
            // dropped.
            p.readJson(JsonUtils.parseObject("""{"radiusFactor": {"x": 0.2}}""")!!)
            fail("both axes are needed")
        } catch (e: NumberFormatException) {
        }
    }

    /**
     * The !! throws on a null point, so callers need no separate null check.
     */
    private fun assertPoint(x: Float, y: Float, p: Point2?) {
        assertEquals(x, p!!.x)
        assertEquals(y, p.y)
    }
}
