/*
 * Shows a transparent button labelled with the weather station or provider name and an antenna
 * icon; clicking it opens the weather's link URL. The click listener is added in onAttach and
 * removed in onDetach, so each attach registers it once. updateData refreshes the label, icon and
 * interactivity.
 */
package app.inspector

import config.AppConfig
import core.Clock
import device.DeviceProfile
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import stage.YoStage
import scene.Button2
import yo.lib.mp.model.weather.WeatherManager

class WeatherLinkItem : WeatherItem() {
    private val button by lazy {
        val stage = inspector.requireStage() as YoStage
        val scale = stage.displayMetrics.scale
        val button = Button2()
        button.name = "yo-transparent-button"
        button.initSkins()
        button.keepFocus = true
        button.setIconAlign(0)
        button.setAlphaKey("alpha")
        button.setColorKey("color")
        button.iconGap = 4f * scale
        button.padding = 1f * scale
        button.x = 0f
        button.y = 0f
        button.minWidth = 50f * scale
        button
    }

    private val antenna by lazy {
        val stage = inspector.requireStage() as YoStage
        val bitmap = stage.textureAtlas.getBitmap("antenna")
        bitmap.renderMode = 2
        bitmap
    }

    private val linkListener = EventListener<Event> {
        // Clicks are ignored when the inspector is not interactive or the weather has no link URL.
        // Opening the URL is posted to the clock dispatcher instead of running inside the click
        // handler.
        if (!inspector.isInteractive()) return@EventListener
        val link = inspector.momentModel.weather.link ?: return@EventListener
        val url = link.url ?: return@EventListener
        Clock.getDispatcher().post {
            DeviceProfile.openUrl(url)
        }
    }

    override fun onAttach() {
        button.setFontStyle(inspector.getButtonFontStyle())
        button.onClick.add(linkListener)
    }

    override fun onDetach() {
        button.onClick.remove(linkListener)
    }

    override fun updateData() {
        val momentModel = inspector.momentModel
        val weather = momentModel.weather
        val location = momentModel.location
        // Throws if the location resolves no city info.
        val info = location.resolveCityInfo()!!
        val stationInfo = info.stationInfo
        val providerId = weather.providerId
        var label = weather.link?.url

        // The button accepts input only while a link URL exists; label is then reused for the
        // displayed text.
        button.setInteractive(label != null)

        // The station name is used unless the weather is substituted, then the short provider
        // name; a null from either branch falls back to the localized "Unknown".
        label = (if (stationInfo != null && !weather.isSubstituted) {
            stationInfo.name
        } else if (providerId != null) {
            WeatherManager.getShortProviderName(providerId)
        } else {
            //unknown
            null
        }) ?: AppConfig.getString("Unknown")

        button.ensureLabel().setText(label)
        button.icon = antenna
        button.invalidate()
    }

    override fun getView(): DisplayObject {
        return button
    }
}
