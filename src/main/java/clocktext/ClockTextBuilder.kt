package clocktext

import android.content.Context
import remoteviews.SmallRemoteViewsBuilder
import yo.app.R

/** Sizes a clock's time text to the widget: the height it may take, narrowed where the width is short. */
class ClockTextBuilder(private val context: Context) {
    @JvmField var width = 0
    @JvmField var height = 0
    @JvmField var big = false
    @JvmField var configButtonHidden = false

    fun apply(builder: SmallRemoteViewsBuilder) {
        val res = context.resources
        var w = width.toFloat()
        if (!configButtonHidden) w -= res.getDimension(R.dimen.widget_config_button_touch_width)
        val maxSize = res.getDimension(if (big) R.dimen.small_clock_widget_big_time_size else R.dimen.small_clock_widget_time_size)
        // "12:00" is about 2.6 text sizes wide
        var size = maxSize
        if (w > 0 && w / 2.6f < size) size = w / 2.6f
        if (height > 0 && height * 0.6f < size) size = height * 0.6f
        builder.setTimeTextSize(size)
    }
}
