package app.tablet

import rs.lib.mp.pixi.DisplayContainer

/** The slot of a screen's top bar on the HUD: it holds the bar's panel while the screen shows one. */
class DefaultTopBar : DisplayContainer() {
    private var panel: TopBarView? = null

    fun getPanel(): TopBarView? = panel

    fun setPanel(value: TopBarView?) {
        if (panel === value) return
        panel?.let { removeChild(it) }
        panel = value
        value?.let { addChild(it) }
    }
}
