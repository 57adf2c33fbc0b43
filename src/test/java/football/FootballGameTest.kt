package football

import androidfont.AndroidFontManager
import app.clock2.MainUiSkinBuilder
import core.ContextHolder
import f6.AtlasData
import font.ColorFilter2
import main.MainContent
import main.MainModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TextureAtlas
import scene.Button2
import services.AppServices
import text.FilterFactory
import java.util.concurrent.TimeUnit

/**
 * The football game on a 1000 x 2000 px screen at density 1, on the looper's clock (core is
 * instrumented so that Clock follows it). The ball (40 px) drops from the top under a gravity of
 * 0.002 / 600 * 2000 = 1/150 px per ms², so about 0.5 * t² / 150 px in t ms: 300 px in 300 ms, and
 * out under the bottom (2000 + 20 px) after about 780 ms. The shoe (80 x 60) stands 48 * 0.1 px left
 * of the finger and 48 * 0.4 px above it; touching it onto the ball kicks the ball up.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["core"])
class FootballGameTest {
    private val renderer = TestRenderer()
    private val stage: AppServices
    private val game: FootballGame

    init {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        stage = AppServices(renderer)
        renderer.stage = stage
        val skins = listOf("round-rect", "round-tab", "round-tab-inverted", "live-button-up", "time-stripe-round",
            "cursor-dot", "cursor", "cursor-shadow", "cursor-glow")
        val xml = "<TextureAtlas><SubTexture name=\"soccer-ball\" x=\"0\" y=\"0\" width=\"40\" height=\"40\"/>" +
            "<SubTexture name=\"soccer-shoe\" x=\"40\" y=\"0\" width=\"80\" height=\"60\"/>" +
            skins.joinToString("") { "<SubTexture name=\"$it\" x=\"0\" y=\"100\" width=\"30\" height=\"30\"/>" } +
            "</TextureAtlas>"
        stage.setTextureAtlas(TextureAtlas(MpTexture(renderer.textureManager, 0), AtlasData.parse(xml)))
        val fonts = AndroidFontManager(renderer)
        val fontTexture = MpTexture(renderer.textureManager, 0)
        renderer.textureManager.registerTexture(fontTexture)
        fonts.initTextureAtlas(TextureAtlas(fontTexture, AtlasData.parse(
            "<TextureAtlas><SubTexture name=\"reserved\" x=\"0\" y=\"0\" width=\"1024\" height=\"1024\"/></TextureAtlas>")))
        FilterFactory.fontManager = fonts
        stage.uiManager.skinBuilder = MainUiSkinBuilder(stage.uiManager)
        val content = MainContent()
        stage.addChild(content)
        game = FootballGame(MainModel(content))
        game.setSize(1000f, 2000f)
        game.resume()
        content.addChild(game)
    }

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** The ball in play: the game's picture other than the shoe (and the background). */
    private fun ball(): Bitmap2? = game.children.singleOrNull { it.javaClass == Bitmap2::class.java && it !== game.foot.view } as Bitmap2?

    private val bottomLeft: DisplayContainer
        get() = game.getChildByName("bottomLeft") as DisplayContainer

    private fun score(): String = (bottomLeft.getChildByName("score") as ColorFilter2).getText()

    /** The balls shown as shots left, besides the one in play. */
    private fun spareBalls(): Int = bottomLeft.children.count { it.javaClass == Bitmap2::class.java && it.isVisible }

    /** Puts the finger where the shoe comes onto (x, y). */
    private fun touch(action: Int, x: Float, y: Float) = game.motion(RsMotionEvent(action, x + 4.8f, y + 19.2f))

    /** Runs the looper in 4 ms steps until [done] holds; the time it took, ms. */
    private fun idleUntil(what: String, done: () -> Boolean): Long {
        var t = 0L
        while (!done()) {
            assertTrue("timed out: $what", t < 10_000)
            idle(4)
            t += 4
        }
        return t
    }

    private fun texts(): List<String> = game.children.filterIsInstance<ColorFilter2>().map { it.getText() }

    @Test
    fun aKickScoresAndSendsTheBallUpAndALostBallCostsAShot() {
        assertEquals("0", score())
        assertEquals(2, spareBalls())
        val ball = checkNotNull(ball())
        assertEquals(0f, ball.y, 0f)
        assertTrue(ball.x == 490f || ball.x == 510f)

        idle(300)
        assertEquals(300f, ball.y, 20f)
        val y = ball.y
        // the shoe swings up from the bottom onto the ball
        touch(0, ball.x, y)
        assertEquals(ball.x, game.foot.view.x, 1e-3f)
        assertEquals("1", score())
        // lifted off the shoe (out of its reach: 20 + 0.3 * 80 = 44 px) and flying up
        assertTrue(ball.y <= y - 44f)
        val kicked = ball.y
        idle(200)
        assertTrue(ball.y < kicked)

        // a swing up far from the ball moves the shoe but kicks nothing
        touch(2, 100f, 100f)
        assertEquals(100f, game.foot.view.x, 1e-3f)
        assertEquals("1", score())

        // left alone, it comes down and is lost: one spare ball fewer, the score kept
        idleUntil("ball lost") { ball.parent == null }
        assertEquals(1, spareBalls())
        assertEquals("1", score())
    }

    @Test
    fun threeLostBallsEndTheGameAndStartBeginsANewOne() {
        idle(300)
        touch(0, ball()!!.x, ball()!!.y)
        assertEquals("1", score())
        idleUntil("first ball lost") { spareBalls() == 1 }
        // the next ball comes a second after a loss and, left alone, is lost in about 780 ms
        assertEquals(1000f, idleUntil("second ball") { ball() != null }.toFloat(), 16f)
        assertEquals(780f, idleUntil("second ball lost") { spareBalls() == 0 }.toFloat(), 16f)
        idleUntil("third ball") { ball() != null }
        assertFalse("Game Over" in texts())
        idleUntil("third ball lost") { ball() == null }
        assertTrue("Game Over" in texts())
        assertTrue("High Score 1" in texts())
        assertFalse(game.foot.isActive())
        // no more balls come, and the shoe no longer follows the finger
        idle(5000)
        assertNull(ball())
        val shoeX = game.foot.view.x
        touch(0, 100f, 1000f)
        assertEquals(shoeX, game.foot.view.x, 0f)

        // Start: a fresh game, its first ball a second later
        val start = game.children.filterIsInstance<Button2>().single { it.labelValue == "Start" }
        val p = start.localToGlobal(Point2(start.width / 2, start.height / 2))
        stage.dispatchRsEvent(RsMotionEvent(0, p.x, p.y), 0L)
        stage.dispatchRsEvent(RsMotionEvent(1, p.x, p.y), 0L)
        assertEquals("0", score())
        assertEquals(2, spareBalls())
        assertTrue(game.foot.isActive())
        assertEquals(500f, game.foot.view.x, 0f)
        assertEquals(1000f, idleUntil("first ball of the new game") { ball() != null }.toFloat(), 16f)
    }
}
