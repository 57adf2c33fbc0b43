package yo.lib.mp.model.weather

import app.download.HttpRequestTask
import java.io.IOException
import kotlinx.serialization.json.JsonObject
import okhttp3.Response
import rs.lib.mp.json.JsonUtils

/**
 * Downloads the weather JSON of a request from the weather server; json is the server's answer
 * once the task has succeeded. An answer that is not a JSON object is a load error.
 */
class WeatherDownloadTask(val request: WeatherRequest) : HttpRequestTask(request.createUrl()) {
    @Volatile
    var json: JsonObject? = null
        private set

    override fun onResponse(response: Response) {
        val text = response.body?.string()
        json = JsonUtils.parseObject(text) ?: throw IOException("weather answer is not a JSON object, url=$url")
    }
}
