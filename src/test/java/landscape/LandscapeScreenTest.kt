package landscape

import main.MainContent
import main.MainModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.event.Event

/**
 * The landscape screen's rules: a double touch toggles the main view's window mode and the screen
 * is laid out again; a window mode or safe-insets change lays it out again; the view action
 * refreshes the content; once disposed, the screen does nothing more.
 * Robolectric: taking a child out of the display tree checks the main thread.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeScreenTest {
    /** A screen that counts its layouts. */
    class CountingScreen(view: MainModel) : LandscapeScreen(view) {
        var layouts = 0
        override fun doLayout() {
            layouts++
        }
    }

    private lateinit var content: MainContent
    private lateinit var model: MainModel
    private lateinit var screen: CountingScreen

    @Before
    fun setUp() {
        content = MainContent()
        model = MainModel(content)
        screen = CountingScreen(model)
        content.addChild(screen)
        content.setSize(320f, 480f)
        content.refresh()
    }

    @Test
    fun screenRules() {
        // The content lays the screen out at its own size.
        assertEquals(320f, screen.getWidth())
        assertEquals(480f, screen.getHeight())
        assertFalse(screen.isInvalid)
        val laidOut = screen.layouts

        // A double touch toggles the window mode, consumes the touch and lays the screen out again.
        val touch = Event("doubleTouch")
        LandscapeScreen.DoubleTouch(screen)(touch)
        assertTrue(model.isFullscreen)
        assertTrue(touch.consumed)
        assertTrue(screen.isInvalid)
        screen.validate()
        assertEquals(laidOut + 1, screen.layouts)
        LandscapeScreen.DoubleTouchAlt(screen)(Event("doubleTouch"))
        assertFalse(model.isFullscreen)
        screen.validate()
        assertEquals(laidOut + 2, screen.layouts)

        // A window mode set elsewhere reaches the screen too.
        model.isFullscreen = true
        assertTrue(screen.isInvalid)
        screen.validate()

        // New safe insets lay the screen out again; the same insets again change nothing.
        model.safeInsets = MainModel.Insets(0f, 24f, 0f, 48f)
        assertTrue(screen.isInvalid)
        screen.validate()
        val afterInsets = screen.layouts
        model.safeInsets = MainModel.Insets(0f, 24f, 0f, 48f)
        assertFalse(screen.isInvalid)
        assertEquals(afterInsets, screen.layouts)

        // The view action refreshes the content, which lays its screens out again.
        LandscapeScreen.ViewAction(screen)()
        assertFalse(screen.isInvalid)
        assertEquals(afterInsets + 1, screen.layouts)
    }

    @Test
    fun nothingIsDoneAfterDispose() {
        val other = CountingScreen(model)
        content.addChild(other)
        content.refresh()
        val otherLayouts = other.layouts

        screen.dispose()
        assertTrue(screen.isDisposed())
        assertTrue(screen.parent == null)
        val layouts = screen.layouts

        // The touch is not taken and the window mode stays as it was.
        val touch = Event("doubleTouch")
        LandscapeScreen.DoubleTouch(screen)(touch)
        assertFalse(model.isFullscreen)
        assertFalse(touch.consumed)

        // Direct calls and model changes leave the disposed screen alone.
        LandscapeScreen.WindowModeChange(screen)(true)
        LandscapeScreen.SafeInsetsChangeAlt(screen)(null)
        assertFalse(screen.isInvalid)
        model.safeInsets = MainModel.Insets(10f, 10f, 10f, 10f)
        assertFalse(screen.isInvalid)
        screen.validate()
        assertEquals(layouts, screen.layouts)

        // The view action no longer refreshes the content: the other screen is not laid out again.
        LandscapeScreen.ViewAction(screen)()
        assertEquals(otherLayouts, other.layouts)

        // The live screen still hears the model.
        model.isFullscreen = true
        assertTrue(other.isInvalid)
    }
}
