/*
 * Puts one Button2 on a TestStage and sends it pointer events through dispatchRsEvent, with action
 * 0 for press, 1 for release and 2 for move, in stage coordinates. Listeners count clicks and
 * state changes. The active skin is read as the button's first child after validate(), since the
 * skin is swapped on validation.
 */
package scene

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TestStage

/**
 * The button's rules: press and release states, the click only on a release inside after a
 * press, the disabled state, and the skin shown for each state.
 */
@RunWith(RobolectricTestRunner::class)
class Button2Test {
    /**
     * Keeps the last value passed to setPressed, so a test can see when the button marks its skin
     * pressed.
     */
    private class PressSkin : DisplayObject(), IPressable {
        var shown = false
        override fun setPressed(value: Boolean) {
            shown = value
        }
    }

    private lateinit var stage: TestStage
    private lateinit var button: Button2
    private val up = PressSkin()
    private val down = PressSkin()
    /**
     * JUnit makes a new instance for each test, so both counters start at 0 in every test.
     */
    private var clicks = 0
    private var stateChanges = 0

    @Before
    fun setUp() {
        stage = TestStage(TestRenderer())
        button = Button2()
        button.x = 10f
        button.y = 10f
        // At (10, 10) with size 100x40, the button covers x 10..110 and y 10..50, so (50, 30) is
        // inside and (300, 300) is outside.
        button.setSize(100f, 40f)
        button.upSkin = up
        stage.addChild(button)
        button.onClick.add { clicks++ }
        button.onStateChanged.add { stateChanges++ }
        // Validating here makes the up skin the first child before any test reads activeSkin().
        button.validate()
    }

    private fun motion(action: Int, x: Float, y: Float) = stage.dispatchRsEvent(RsMotionEvent(action, x, y), 0L)

    private fun activeSkin(): DisplayObject = button.getChildAt(0)

    @Test
    fun pressAndReleaseInsideClicksOnceAndSwapsTheSkins() {
        assertSame(up, activeSkin())
        assertEquals(Button2.STATE_UP, button.state)

        motion(0, 50f, 30f)
        assertEquals(Button2.STATE_DOWN, button.state)
        // with no pressed skin of its own the button keeps its up skin
        button.validate()
        assertSame(up, activeSkin())
        assertEquals(0, clicks)

        // (60, 30) is still inside, so the release clicks. Two state changes have been seen at
        // this point: up to down, then down to up.
        motion(1, 60f, 30f)
        assertEquals(Button2.STATE_UP, button.state)
        assertEquals(1, clicks)
        assertEquals(2, stateChanges)
        button.validate()
        assertSame(up, activeSkin())
    }

    @Test
    fun releaseOutsideOrWithoutPressIsNoClick() {
        // a release with no press before it
        motion(1, 50f, 30f)
        assertEquals(0, clicks)

        // press inside, slide off, release outside: the press ends without a click
        motion(0, 50f, 30f)
        // Moving to (300, 300) takes the pointer off the button while it is held.
        motion(2, 300f, 300f)
        motion(1, 300f, 300f)
        assertEquals(Button2.STATE_UP, button.state)
        assertEquals(0, clicks)

        // a press outside the button does not press it
        motion(0, 300f, 300f)
        motion(1, 50f, 30f)
        assertEquals(0, clicks)
    }

    @Test
    fun pressableSkinShowsPressedOnlyWhilePointerStaysOver() {
        motion(0, 50f, 30f)
        // Since up is a PressSkin, the button passes its pressed state on to it, and that state
        // follows the pointer over and off the button.
        motion(2, 55f, 30f)
        assertTrue(up.shown)
        motion(2, 300f, 30f)
        assertFalse(up.shown)
        motion(2, 55f, 30f)
        assertTrue(up.shown)
        motion(1, 55f, 30f)
        assertFalse(up.shown)
        assertEquals(1, clicks)
    }

    @Test
    fun disabledButtonTakesNoPressAndShowsItsDisabledSkin() {
        // While the button is disabled, validate() shows the skin set by setDownSkin.
        button.setDownSkin(down)
        button.isEnabled = false
        assertTrue(button.isDisabled())
        button.validate()
        assertSame(down, activeSkin())

        motion(0, 50f, 30f)
        motion(1, 50f, 30f)
        assertEquals(Button2.STATE_UP, button.state)
        assertEquals(0, clicks)

        // a disabled parent disables the button too
        button.isEnabled = true
        button.validate()
        assertSame(up, activeSkin())
        stage.removeChild(button)
        val panel = rs.lib.mp.pixi.DisplayContainer()
        stage.addChild(panel)
        panel.addChild(button)
        panel.isEnabled = false
        assertTrue(button.isDisabled())
        motion(0, 50f, 30f)
        motion(1, 50f, 30f)
        assertEquals(0, clicks)
    }

    @Test
    fun enterOnTheFocusedButtonClicksUnlessDisabled() {
        val nav = stage.cleaner.navigator
        nav.setItemRegistered(button, true)
        button.setFocused(true)
        // 66 is Android's KEYCODE_ENTER, and action 0 is a key down.
        val enter = 66
        assertTrue(nav.handleKey(KeyEvent(0, enter)))
        assertEquals(1, clicks)

        button.isEnabled = false
        // handleKey returns false when the focused button is disabled, and no click is counted.
        assertFalse(nav.handleKey(KeyEvent(0, enter)))
        assertEquals(1, clicks)
    }
}
