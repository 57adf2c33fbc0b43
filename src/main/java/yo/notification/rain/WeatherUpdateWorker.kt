package yo.notification.rain

import android.content.Context
import work.WorkScheduler

/** The periodic weather update that the rain notification checks after. */
object WeatherUpdateWorker {
    const val NAME = "weather_update"

    @JvmStatic
    fun schedule(context: Context, action: () -> Unit) {
        WorkScheduler.getInstance(context).schedulePeriodic(NAME, 60 * 60 * 1000L, action)
    }

    @JvmStatic
    fun cancel(context: Context) {
        WorkScheduler.getInstance(context).cancelWork(NAME)
    }
}
