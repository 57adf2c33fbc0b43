/*
 * Works as a ThreadTask whose doRun scans only the top level of the weather cache directory. A
 * missing directory or a failed listing, where listFiles returns null, ends the run without
 * deleting anything.
 */
package app.purge

import java.io.File
import core.Clock
import core.Logger
import rs.lib.mp.task.ThreadTask
import yo.lib.mp.model.weather.WeatherManager

/**
 * Deletes cached weather JSON files older than 7 days.
 */
class WeatherCachePurgeTask : ThreadTask(Clock.current()) {

    override fun doRun() {
        Logger.log("WeatherCachePurgeTask", "doRun")
        val dir = File(WeatherManager.getWeatherCachePath())
        if (!dir.exists()) return
        val files = dir.listFiles { file -> isJsonFile(file) } ?: return
        Logger.i("WeatherCachePurgeTask", "run: " + files.size + " files found")
        // 7 × 24 × 60 × 60 × 1000 gives 604,800,000 ms. A file exactly that old is kept, because
        // the check below uses strictly greater than.
        val maxAge: Long = 7L * 24 * 60 * 60 * 1000 // 7 days in milliseconds

        for (file in files) {
            val age = System.currentTimeMillis() - file.lastModified()
            if (age > maxAge) {
                file.delete()
                Logger.i("WeatherCachePurgeTask", "run: removing " + file.name)
            }
        }
    }

    companion object {
        private fun isJsonFile(file: File): Boolean {
            val name = file.name
            return name.endsWith(".json")
        }
    }
}
