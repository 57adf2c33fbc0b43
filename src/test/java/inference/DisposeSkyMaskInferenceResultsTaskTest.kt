/*
 * Checks that a sky mask disposal task sends one POST to the inference host, with an empty body,
 * for its task id and file id. A loopback HTTP server records each request as method, host, path
 * and body size, and answers 200 with no body. The test points the model's root domain at that
 * server's port and restores the changed settings afterwards.
 */
package inference

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.file.HttpClientProvider
import testing.runUntilFinished
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.ml.InferenceTaskParams
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class DisposeSkyMaskInferenceResultsTaskTest {
    /**
     * Filled from the server's handler thread and read from the test thread.
     */
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port on the loopback address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            exchange.use {
                // The port is cut from the Host header so that the record shows only the host name
                // the client used.
                val host = it.requestHeaders.getFirst("Host").substringBefore(':')
                requests.add("${it.requestMethod} $host${it.requestURI.path} ${it.requestBody.readBytes().size}")
                // A length of -1 sends the 200 with no response body.
                it.sendResponseHeaders(200, -1)
            }
        }
        start()
    }
    /**
     * Kept so that tearDown can put back the shared root domain.
     */
    private val savedRootDomain = YoModel.rootDomain

    @After
    fun tearDown() {
        server.stop(0)
        YoModel.rootDomain = savedRootDomain
        HttpClientProvider.localRootDomain = null
    }

    @Test
    fun taskPostsAnEmptyDoneCallForItsTaskAndFile() {
        YoModel.rootDomain = "yo.local:${server.address.port}"
        HttpClientProvider.localRootDomain = "yo.local"
        val task = DisposeSkyMaskInferenceResultsTask(InferenceTaskParams("t1", "f1"))
        task.start()
        runUntilFinished(task)
        // The expected record: a POST to the ml host under q_sky_mask/t1/f1/done, with a 0-byte
        // body.
        assertEquals(listOf("POST ml.yo.local/q_sky_mask/t1/f1/done 0"), requests)
    }
}
