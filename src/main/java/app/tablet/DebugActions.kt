package app.tablet

import main.MainModel
import rs.lib.mp.pixi.Bitmap2
import scene.RsButton
import services.AppServices

/** The round "report weather" button among the tablet screen's actions: a click asks for the report. */
class DebugActions(private val model: MainModel) : RsButton() {
    init {
        setSkinName("round-button")
        init()
        setIcon(AppServices.getInstance().getUiAtlas().findSubTexture("report_weather")?.let { Bitmap2(it) })
        onClick.addListener { model.getNavigator().open(REPORT_WEATHER, true) }
    }

    companion object {
        const val REPORT_WEATHER = "reportWeather"
    }
}
