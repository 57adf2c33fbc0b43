package town

import app.actors.AnimalActor
import app.theme.DoorScript
import app.theme.Engineer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.file.HttpClientProvider
import server.LocalServer
import testing.LandscapeStage
import testing.runUntilFinished
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.ServerLocationInfoRequest

/**
 * The town's street as the program shows it (issue 64): a man who comes out of a door walks along
 * the sidewalk to an end of the landscape and leaves (is disposed); on Halloween its ghosts, those
 * at a height too, are drawn above their street rows.
 */
@RunWith(RobolectricTestRunner::class)
class TownDoorMenAndGhostsTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val scene = LandscapeStage()

    @After
    fun tearDown() = scene.close()

    @Test
    fun aManOutOfHisDoorWalksOffTheLandscapeAndIsDisposed() {
        val v = scene.show("com.yowindow.town") as TownLandscape
        val street = v.streetController()
        var man: Engineer? = null
        var ticks = 0
        while (man == null && ticks++ < 1200) {
            scene.renderer.ticker.tick(100)
            man = street.menController.men.firstOrNull { it.script is DoorScript }
        }
        checkNotNull(man) { "no man came out of a door" }
        var x = man.worldX
        var seconds = 0
        while (!man.isDisposed && seconds++ < 400) {
            x = man.worldX
            scene.seconds(1)
        }
        val width = v.requireModel().viewWidth
        assertTrue("still at ${man.worldX}, ${man.worldZ}", man.isDisposed)
        assertTrue("left at $x of $width", x < 50f || x > width - 50f)
    }

    @Test
    fun halloweensGhostsAreDrawnAboveTheirStreetRows() {
        HttpClientProvider.downloadDir = folder.root.path
        val server = LocalServer().start().also { it.install() }
        try {
            // London's info with its notable dates; noon on Halloween
            val load = LocationInfoDownloadTask(ServerLocationInfoRequest("gn:2643743"))
            load.start()
            runUntilFinished(load)
            scene.context.model.location = Location(LocationManager(), "test").also { it.select("gn:2643743") }
            scene.context.moment.setLocalTime(java.time.LocalDateTime.of(2026, 10, 31, 12, 0).toInstant(java.time.ZoneOffset.UTC).toEpochMilli())
            val v = scene.show("com.yowindow.town") as TownLandscape
            // death and four ghosts take five of the six points, so one at a height at least
            scene.seconds(8)
            val ghosts = v.streetController().getContainer().children.filterIsInstance<AnimalActor>()
            assertTrue("$ghosts", ghosts.size >= 5)
            // a ghost bobs about its point by some 10 px
            for (g in ghosts) assertTrue("${g.name} at ${g.y}, its row ${g.worldZ}", g.y < g.worldZ + 20f)
        } finally {
            server.stop()
            HttpClientProvider.localRootDomain = null
            LocationInfoCollection.clear()
        }
    }
}
