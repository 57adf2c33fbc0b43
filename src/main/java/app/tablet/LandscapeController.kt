package app.tablet

import app.clock2.TemperatureIndicator
import app.inspector.PhoneInspectorView

/**
 * The weather over the landscape of the phone screen: the inspector (current weather, its folder
 * of details) and the temperature indicator, which it puts on the HUD for the screen to place;
 * dispose() disposes both.
 */
class LandscapeController(
    private val screen: HudView,
    private val inspector: PhoneInspectorView,
    private val temperatureIndicator: TemperatureIndicator,
) {
    init {
        screen.hud().addChild(temperatureIndicator)
    }

    fun getInspector(): PhoneInspectorView = inspector

    fun getTemperatureIndicator(): TemperatureIndicator = temperatureIndicator

    fun dispose() {
        inspector.dispose()
        temperatureIndicator.dispose()
    }
}
