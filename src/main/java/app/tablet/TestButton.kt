package app.tablet

import core.DebugFlags
import main.MainModel
import scene.RsButton

/** The "Test" button among the tablet screen's actions, shown with the debug buttons: a click asks for the test screen. */
class TestButton(private val model: MainModel) : RsButton() {
    init {
        setSkinName("round-button")
        init()
        labelValue = "Test"
        isVisible = DebugFlags.showDebugButtons
        onClick.addListener { model.getNavigator().open(TEST, true) }
    }

    companion object {
        const val TEST = "test"
    }
}
