package report

import app.tablet.DebugPanelController
import app.tablet.HudView
import core.DebugFlags
import scene.RsButton

/**
 * The tablet screen's debug switch (debug builds): a button under the HUD's content whose click
 * opens the main menu with the debug entries.
 */
class ReportController(private val screen: HudView) : DebugPanelController() {
    private val button = RsButton().apply {
        setSkinName("round-button")
        init()
        labelValue = "Debug"
        isVisible = DebugFlags.showDebugButtons
        onClick.addListener { screen.view.getNavigator().openMenu() }
    }

    override fun isActive(): Boolean = DebugFlags.showDebugButtons

    override fun getButton(): RsButton = button
}
