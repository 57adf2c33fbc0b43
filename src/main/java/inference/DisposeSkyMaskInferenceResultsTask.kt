/*
 * Tells the ML server that the sky-mask inference result for one task and file is done. It sends
 * an empty POST to a URL built from the model's root domain and the task and file ids. The call
 * blocks inside doRun, and any failure is only logged.
 */
package inference

import rs.lib.mp.file.HttpClientProvider
import core.Clock
import core.Logger
import okhttp3.Request
import okhttp3.RequestBody
import rs.lib.mp.task.DispatchedTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.ml.InferenceTaskParams

class DisposeSkyMaskInferenceResultsTask(private val taskParams: InferenceTaskParams): DispatchedTask(Clock.getDispatcher()) {
    override fun doRun() {
        Logger.info("DisposeSkyMaskInferenceResultsTask", "doRun")
        val rootDomain = YoModel.rootDomain
        val url = "https://ml.$rootDomain/q_sky_mask/${taskParams.taskId}/${taskParams.fileId}/done"
        val request = Request.Builder()
            .url(url)
            .post(RequestBody.create(null, ByteArray(0)))
            .build()
        try {
            // use closes the response whether or not the status was successful, so the connection
            // is released.
            HttpClientProvider.getClient().newCall(request).execute().use { response ->
                Logger.info("DisposeSkyMaskInferenceResultsTask", "doRun: ok=${response.isSuccessful}")
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
    }
}
