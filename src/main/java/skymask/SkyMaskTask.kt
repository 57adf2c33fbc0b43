package skymask

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import core.Clock
import inference.DisposeSkyMaskInferenceResultsTask
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rs.lib.mp.RsError
import rs.lib.mp.file.HttpClientProvider
import rs.lib.mp.task.DispatchedTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.ml.InferenceTaskParams
import java.io.ByteArrayOutputStream

/**
 * Finds the sky of [photo] on the ml server: sends it as a JPEG (at most [MAX_SIZE] px a side),
 * gets the inference's task params, then downloads the mask. With [params] given, the upload is
 * skipped and the mask of that earlier inference is downloaded, and the server's results are
 * then disposed. A server's answer (e.g. "sky_not_found") is the error's errorMessage; a failed
 * download is errorId "maskDownloadError" with the status kept for a retry; other failures are
 * errorId "error" with no message.
 */
class SkyMaskTask(private val photo: Bitmap, private val params: InferenceTaskParams? = null) :
    DispatchedTask(Clock.getDispatcher()) {
    class InferenceStatus(val taskParams: InferenceTaskParams?)

    @Volatile
    private var status: InferenceStatus? = null
    @Volatile
    private var mask: Bitmap? = null

    /** The mask (white where the sky is), null until the task succeeds. */
    fun result(): Bitmap? = mask

    fun status(): InferenceStatus? = status

    fun getInferenceStatus(): InferenceStatus? = status

    override fun doRun() {
        val url = "https://ml.${YoModel.rootDomain}/q_sky_mask"
        val taskParams = params ?: upload(url)
        status = InferenceStatus(taskParams)
        val bytes = try {
            call(Request.Builder().url("$url/${taskParams.taskId}/${taskParams.fileId}").build())
        } catch (e: Exception) {
            throw RsError("maskDownloadError", null)
        }
        mask = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw RsError("maskDownloadError", null)
        // the mask is here: the server may let the inference's results go
        DisposeSkyMaskInferenceResultsTask(taskParams).start()
    }

    private fun upload(url: String): InferenceTaskParams {
        val scale = minOf(1f, MAX_SIZE.toFloat() / maxOf(photo.width, photo.height))
        val scaled = if (scale < 1f) Bitmap.createScaledBitmap(photo, (photo.width * scale).toInt(), (photo.height * scale).toInt(), true) else photo
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 70, out)
        if (scaled !== photo) scaled.recycle()
        val body = out.toByteArray().toRequestBody("image/jpeg".toMediaType())
        val bytes = try {
            call(Request.Builder().url(url).post(body).build())
        } catch (e: Exception) {
            throw RsError("error", null as String?, e.toString())
        }
        val json = Json.parseToJsonElement(String(bytes)).jsonObject
        json["error"]?.let { throw RsError("error", it.jsonPrimitive.content) }
        val taskId = json["taskId"]?.jsonPrimitive?.content
        val fileId = json["fileId"]?.jsonPrimitive?.content
        if (taskId == null || fileId == null) throw RsError("error", null as String?, "bad answer: $json")
        return InferenceTaskParams(taskId, fileId)
    }

    private fun call(request: Request): ByteArray {
        HttpClientProvider.getClient().newCall(request).execute().use { response ->
            val bytes = response.body!!.bytes()
            if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code}")
            return bytes
        }
    }

    companion object {
        const val MAX_SIZE = 1024
    }
}
