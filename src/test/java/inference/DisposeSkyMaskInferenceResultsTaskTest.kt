package inference

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.file.HttpClientProvider
import server.LocalServer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.ml.InferenceTaskParams
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DisposeSkyMaskInferenceResultsTaskTest {
    private val server = LocalServer().start().also { it.install() }

    @After
    fun tearDown() {
        server.stop()
        HttpClientProvider.localRootDomain = null
    }

    @Test
    fun localServerReleasesTheNamedInference() {
        // the task's https call reaches the local server as plain http
        val request = Request.Builder()
            .url("https://ml.${YoModel.rootDomain}/q_sky_mask/t17/f42/done")
            .post(ByteArray(0).toRequestBody("application/octet-stream".toMediaType()))
            .build()
        HttpClientProvider.getClient().newCall(request).execute().use {
            assertEquals(200, it.code)
            assertEquals("""{"taskId":"t17","fileId":"f42","status":"released"}""", it.body!!.string())
        }
        val wrong = Request.Builder().url("https://ml.${YoModel.rootDomain}/q_sky_mask/t17/done").get().build()
        HttpClientProvider.getClient().newCall(wrong).execute().use { assertEquals(404, it.code) }
    }

    @Test
    fun taskFinishesAfterTheCall() {
        val task = DisposeSkyMaskInferenceResultsTask(InferenceTaskParams("t1", "f1"))
        task.start()
        val deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10)
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        assertTrue(task.isSuccess)
    }
}
