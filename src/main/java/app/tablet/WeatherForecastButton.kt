/*
 * Wraps a plain RsButton in a SkinnedContainer as a non-interactive label showing the translated
 * "Weather forecast" text; the font style and text are applied in doAdded, once a stage is
 * available.
 */
package app.tablet

import config.AppConfig
import scene.RsButton
import yo.lib.skin.SkinnedContainer

class WeatherForecastButton() : SkinnedContainer(newButton()) {
    override fun doAdded() {
        val stage = requireStage()
        val fontStyle = stage.cleaner.getFonts().getDefaultStyle()
        val button: RsButton = this.getContent() as RsButton
        button.setFontStyle(fontStyle)
        button.ensureLabel().setText(AppConfig.translate("Weather forecast"))
        button.setInteractive(false)
        button.update()
    }

    companion object {
        private fun newButton(): RsButton {
            return RsButton()
        }
    }
}
