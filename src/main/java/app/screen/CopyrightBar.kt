/*
 * Draws a bar with two tappable labels: on the left a randomly picked social link, or the photo
 * author for picture landscapes, and on the right the forecast provider name. Changes of location,
 * of the landscape holder's landscape and of that landscape's context all invalidate the bar, and
 * onLayout then recomputes texts, colors, link targets and positions. doInit must run before any
 * listener or layout, since it fills the lateinit labels, location and landscape; doDispose
 * detaches every listener doInit attached. Setting highlighted shows a backdrop and switches the
 * text color.
 */
package app.screen

import config.AppConfig
import controls.LinkButton
import core.Clock
import core.Logger
import device.DeviceProfile
import kotlin.math.floor
import kotlin.random.Random
import scene.CachedLayoutObject
import rs.lib.mp.event.SignalListener as EventListener
import rs.lib.mp.event.add
import rs.lib.mp.event.remove
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.SolidRect
import landscape.LandscapeView
import landscape.LandscapeScreen
import text.FilterFactory
import font.ShadowFilter
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherUtil

class CopyrightBar(private val screen: LandscapeScreen) : CachedLayoutObject() {
    private var providerName: String? = null
    private var providerUrl: String? = null
    private var linkUrl: String? = null
    private lateinit var location: Location
    private lateinit var landscape: LandscapeView
    private lateinit var leftLabel: LinkButton
    private lateinit var providerLabel: LinkButton

    private var barName = "CopyrightBar"

    /**
     * Invalidates only on an actual change, so repeated assignments do not force a relayout.
     */
    var highlighted: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    lateinit var fontStyle: ShadowFilter
    private var background: SolidRect? = null

    /** Shows the bar's backdrop, with the light text of the highlighted look. */
    fun setBackgroundVisible(value: Boolean) {
        highlighted = value
    }
    private var margin = 0

    /**
     * Moves the context listener from the old landscape to the new one whenever the holder swaps
     * landscapes.
     */
    private val screenListener = object : EventListener {
        override fun onEvent(event: Any?) {
            val landscape = screen.landscape
            // Removed from the previous landscape before adding to the new one, so the listener
            // stays registered on the current landscape only.
            this@CopyrightBar.landscape.contextChangeSignal.remove(landscapeChangeListener)
            landscape.contextChangeSignal.add(landscapeChangeListener)
            this@CopyrightBar.landscape = landscape
            this@CopyrightBar.invalidate()
        }
    }

    private val landscapeChangeListener = object : EventListener {
        override fun onEvent(event: Any?) {
            this@CopyrightBar.invalidate()
        }
    }

    private val locationChangeListener = object : EventListener {
        override fun onEvent(event: Any?) {
            this@CopyrightBar.invalidate()
        }
    }
    private val leftLabelTouchListener = object : EventListener {
        override fun onEvent(event: Any?) {
            event as RsMotionEvent
            // Only taps that land on the label count; a null linkUrl leaves the tap without effect
            // although the label stays interactive.
            if (!event.isTap()) return
            if (!leftLabel.isHit()) return
            val url = linkUrl
            if (url != null) {
                // The URL is opened later through Clock rather than inside the motion handler.
                Clock.instance().post {
                    DeviceProfile.openUrl(url)
                }
            }
        }
    }
    private val providerTouchListener = object : EventListener {
        override fun onEvent(event: Any?) {
            event as RsMotionEvent
            if (!event.isTap()) return
            if (!providerLabel.isHit()) return
            // Returns silently when the forecast has no link; a link lacking a URL is logged.
            val link = location.weather.forecast.getWeatherLink() ?: return
            val url = link.url
            if (url == null) {
                Logger.warning("url missing")
                return
            }
            Clock.instance().invokeLater {
                DeviceProfile.openUrl(url)
            }
        }
    }

    /**
     * Created on first use and kept in background, so later layouts reuse the same rect.
     */
    private fun ensureBackground(): SolidRect {
        var s = background
        if (s == null) {
            s = SolidRect()
            s.setVertexColor(0, 0)
            s.setVertexColor(1, 0)
            s.setVertexColor(2, -0x34000000)
            s.setVertexColor(3, -0x34000000)
            background = s
        }
        return s
    }

    private val textColor: Int get() {
        val color = if (YoModel.licenseManager.isFree) 0xa0a0a0 else 0x505050
        // Highlighted text uses one fixed color regardless of license; otherwise the color depends
        // on whether the license is free.
        return if (highlighted) 0xaaaaaa else color
    }

    private fun updateProviderLabel() {
        val stage = requireStage()
        val density = stage.uiManager.density
        val id = location.weather.forecast.getLastResponseLongtermProviderId()
        // A null provider id is formatted as "default".
        val name = WeatherUtil.formatForecastProvider(id ?: "default")
        providerLabel.setText(name)
        val link = location.weather.forecast.getWeatherLink()
        val providerUrl = link?.url
        val enable = providerUrl != null
        val color = textColor
        providerLabel.textField.setMultColor(color)
        // Returns once interactivity already matches, so the touch listener is never added twice;
        // the color above is still refreshed on every call.
        if (providerLabel.isInteractive() == enable) return
        if (enable) {
            providerLabel.getOnMotion().add(providerTouchListener)
        } else {
            providerLabel.getOnMotion().remove(providerTouchListener)
        }
        providerLabel.setInteractive(enable)
        providerLabel.buttonMode = enable
        providerLabel.minHitSize = 44 * density
    }

    override fun doDispose() {
        screen.controller.landscapeHolder.onLandscapeChange.remove(screenListener)
        leftLabel.getOnMotion().remove(leftLabelTouchListener)
        location.onChange.remove(locationChangeListener)
        landscape.contextChangeSignal.remove(landscapeChangeListener)
    }

    override fun doInit() {
        location = screen.model.locationModel.location
        location.onChange.add(locationChangeListener)
        val landscapeHolder = screen.controller.landscapeHolder
        landscapeHolder.onLandscapeChange.add(screenListener)
        landscape = landscapeHolder.landscape
        landscape.contextChangeSignal.add(landscapeChangeListener)
        val random = Random.Default
        val r = random.nextFloat()
        // Russian-language users get either the first entry (half the time) or the last one, since
        // every middle branch requires a non-Russian locale.
        val ru = AppConfig.getLanguage(AppConfig.getLocale()) == "ru"
        var n: String
        var u: String
        // Other users get each of five entries with probability 0.2 from r, e.g. r 0.5 selects the
        // branch tested against 0.6.
        if (ru && random.nextFloat() < 0.5) {
            n = "ВКонтакте/Nimbo"
            u = "http://vk.com/nimboapp"
        } else if (r < 0.2 && !ru) {
            n = "Reddit/Nimbo"
            u = "https://www.reddit.com/r/NimboApp"
        } else if (r < 0.4 && !ru) {
            n = "Instagram/Nimbo"
            u = if (ru) "http://instagram.com/nimboapp.ru" else "http://instagram.com/nimboapp"
        } else if (r < 0.6 && !ru) {
            n = "facebook/Nimbo"
            u = "http://facebook.com/nimboapp"
        } else if (r < 0.8 && !ru) {
            n = "Twitter/@Nimbo"
            u = "http://twitter.com/nimboapp"
        } else {
            n = "NimboApp.example"
            u = "http://nimboapp.example?ref=android"
        }
        providerName = n
        providerUrl = u
        val stage = requireStage()
        val density = stage.uiManager.density
        val color = textColor

        // Margin is 2 density-scaled pixels, truncated to an int.
        margin = (2 * density).toInt()
        val rasterizer = FilterFactory.create(fontStyle)
        rasterizer.setMultColor(color)
        val b = LinkButton(null, rasterizer)
        leftLabel = b
        addChild(b)
        b.setInteractive(true)
        b.name = "socialLink"
        b.buttonMode = true
        // Hit area is at least 44 density-scaled units for easy tapping.
        b.minHitSize = 44 * density
        b.getOnMotion().add(leftLabelTouchListener)

        val rasterizer2 = FilterFactory.create(fontStyle)
        rasterizer2.setMultColor(color)
        val b2 = LinkButton(null, rasterizer2)
        providerLabel = b2
        addChild(b2)
        b2.setInteractive(true)
        b2.buttonMode = true
        b2.minHitSize = 44 * density
        b2.getOnMotion().add(providerTouchListener)
    }

    override fun onLayout() {
        if (highlighted) {
            val v: SolidRect = ensureBackground()
            if (v.parent == null) {
                // Inserted at index 0 so the backdrop sits behind both labels.
                addChildAt(v, 0)
            }
            v.setX(0f)
            v.setY(0f)
            v.setSize(width, height)
        } else {
            background?.let {
                it.parent?.removeChild(it)
            }
        }
        val stage = requireStage()
        val density = stage.uiManager.density
        val c = leftLabel
        var innerPadding = 0 * density
        if (!DeviceProfile.isTablet()) {
            // Non-tablets get 2 density-scaled units of downward offset; tablets none.
            innerPadding = 2 * density
        }
        var c1 = providerName
        // linkUrl is reset from the chosen social link on every layout before the overrides below.
        linkUrl = providerUrl
        val landscape = screen.landscape
        // Layout fails hard without landscapeInfo, reporting the landscape's disposed and
        // initialised state.
        val landscapeInfo = landscape.landscapeInfo ?: throw RuntimeException("landscapeInfo is null, " +
                "landscape=${landscape}" +
                ", landscape.isDisposed()=${landscape.isDisposed()}" +
                ", landscape.isInitialised()=${landscape.isInitialised()}")
        // For picture landscapes with a photo author, the left label shows the author and links to
        // the photo page, cleared for two photo hosts under either user flag.
        if (landscapeInfo.manifest.type == "picture") {
            val manifest = landscape.landscapeContext.viewInfo.manifest
            val photoAuthor = manifest.photoAuthor
            if (photoAuthor != null) {
                linkUrl = manifest.photoUrl
                if (linkUrl != null && (linkUrl!!.contains("pixabay") || linkUrl!!.contains("pexels"))) {
                    if (YoModel.licenseManager.isRussianNotEmigrantUser || YoModel.isSberDevice) {
                        linkUrl = null
                    }
                }
                c1 = photoAuthor
            }
        }
        // This device flag removes the left link for any landscape type.
        if (YoModel.isSberDevice) {
            linkUrl = null
        }

        c.setText(c1)
        c.textField.setMultColor(textColor)
        c.validate()
        c.setX(floor(margin.toDouble()).toFloat())
        // Vertically centered then shifted by innerPadding and floored to a whole pixel: height
        // 30, padding 2, label height 12 gives y 11.
        c.setY(floor((height / 2 + innerPadding - c.height / 2).toDouble()).toFloat())

        val c2 = providerLabel
        updateProviderLabel()
        c2.validate()
        // Right-aligned to layoutWidth minus the margin, after validate has given the label its
        // width.
        c2.setX(floor((layoutWidth - c2.width - margin).toDouble()).toFloat())
        c2.setY(floor((innerPadding + height / 2 - c2.height / 2).toDouble()).toFloat())
    }

    override fun getName(): String {
        return barName
    }

    companion object
}
