package timebar

import config.AppConfig
import font.ColorFilter2
import font.ShadowFilter
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import scene.CachedLayoutObject
import text.FilterFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.floor

/**
 * The stripe of a time bar: its skin (the children added to it, stretched to its size) in a
 * [container] the bar tints, with the name of the day shown written on it in [filter]'s style.
 */
class Timeline(private val host: TimeBar) : CachedLayoutObject() {
    val container = DisplayContainer()
    var filter: ShadowFilter? = null
        set(value) {
            field = value
            dayLabel?.let { container.removeChild(it) }
            dayLabel = null
            invalidate()
        }
    private var dayLabel: ColorFilter2? = null

    init {
        super.addChild(container)
    }

    /** Children go into the tinted container, behind the day label. */
    override fun addChild(child: DisplayObject) {
        val label = dayLabel
        if (label != null && label.parent === container) container.addChildAt(child, container.children.indexOf(label))
        else container.addChild(child)
    }

    /** The moment changed: the day written on the stripe may have too. */
    fun syncMoment() {
        invalidate()
    }

    override fun doLayout() {
        for (child in container.children) {
            if (child !== dayLabel) DisplayUtil.setSize(child, width, height)
        }
        val style = filter ?: return
        val label = dayLabel ?: FilterFactory.create(style).also {
            dayLabel = it
            container.addChild(it)
        }
        label.setText(dayName())
        label.x = floor(host.mirrorX(host.getMarginX()) - if (host.mirrored && AppConfig.rtl) label.width else 0f)
        label.y = floor((height - label.height) / 2f)
    }

    private fun dayName(): String {
        val moment = host.moment
        if (moment.isToday()) return AppConfig.translate("Today")
        val format = SimpleDateFormat("EEEE", Locale(AppConfig.getLanguage()))
        format.timeZone = TimeZone.getTimeZone("GMT")
        return format.format(Date(moment.getDayStartMs()))
    }
}
