/*
 * Counts layout passes and, once at least a second has gone by, shows their rate per second in a
 * text label, sizing the container to that label.
 */
package scene

import font.ColorFilter2
import rs.lib.mp.pixi.LayoutContainer
import text.FilterFactory

/** A one-line text readout (the wallpaper's nano monitor: frames per second). */
open class SimpleControl : LayoutContainer() {
    private var label: ColorFilter2? = null
    private var frames = 0
    private var since = System.currentTimeMillis()

    override fun doLayout() {
        // Off the stage there are no font styles, so the label is made only once the container is
        // on one.
        val stage = stage ?: return
        val text = label ?: FilterFactory.create(stage.getStyleSource().getFontStyles().getDefaultStyle()).also {
            label = it
            addChild(it)
        }
        frames++
        val now = System.currentTimeMillis()
        if (now - since >= 1000) {
            // E.g. 45 passes over 1500 ms show "fps 30" (45 * 1000 / 1500).
            text.setText("fps " + frames * 1000 / (now - since))
            frames = 0
            since = now
        }
        setSize(text.width, text.height)
    }
}
