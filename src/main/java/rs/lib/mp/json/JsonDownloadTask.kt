package rs.lib.mp.json

import app.download.HttpRequestTask
import java.io.IOException
import kotlinx.serialization.json.JsonObject
import okhttp3.Response

/**
 * Downloads a JSON document over HTTP and parses it; on success [jsonObject] holds its top object.
 * An answer that is not a JSON object finishes the task with an error.
 */
class JsonDownloadTask(url: String) : HttpRequestTask(url) {
    private var result: JsonObject? = null

    val jsonObject: JsonObject
        get() = checkNotNull(result) { "JsonDownloadTask.jsonObject read before success, url=$url" }

    override fun onResponse(response: Response) {
        result = JsonUtils.parseObject(response.body?.string())
            ?: throw IOException("answer is not a JSON object, url=$url")
    }
}
