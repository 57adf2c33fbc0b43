package app.download

import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer

// This custom RequestBody class will notify us of the network call progress
// whenever there is a change. It will do this via 'onProgress'.
class ProgressRequestBody(
    private val delegate: RequestBody, private val listener: ProgressListener
) : RequestBody() {

    /**
     * Holds the sink of the latest writeTo call; a retried request builds a new one with its count
     * back at zero.
     */
    private var countingSink: CountingSink? = null

    override fun contentLength(): Long {
        return delegate.contentLength()
    }

    override fun contentType(): MediaType? {
        return delegate.contentType()
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        val cs = CountingSink(sink)
        countingSink = cs
        // Writes go through the buffer into CountingSink, and the final flush pushes the last
        // buffered bytes through so they are counted.
        val bufferedSink = cs.buffer()
        delegate.writeTo(bufferedSink)
        bufferedSink.flush()
    }

    // a ProgressListener will be notified whenever there is new data.
    interface ProgressListener {
        // onStart is called just before uploading begins.
        fun onStart()

        // onProgress is called when there is new data, passing in the latest progress percantage.
        fun onProgress(progress: Int)

        // onComplete is called once all data has been uploaded.
        fun onComplete()
    }


    // a sink that wraps another sink to notify whenever there is new data.
    inner class CountingSink(delegate: Sink) :
        ForwardingSink(delegate) {
        private var bytesWritten = 0L

        @Throws(IOException::class)
        override fun write(source: Buffer, byteCount: Long) {
            // A zero count marks the first write, so onStart fires once per CountingSink.
            if (bytesWritten == 0L) {
                listener.onStart()
            }
            super.write(source, byteCount)
            // Flushing after every chunk makes progress follow bytes handed to the network rather
            // than bytes sitting in a buffer.
            flush()
            bytesWritten += byteCount
            // For example 512 of 2048 bytes gives 25; a length of -1 gives a negative value, and 0
            // gives infinity or NaN.
            val progress = (100f * bytesWritten) / contentLength()
            listener.onProgress(progress.toInt())

            // onComplete fires only when the count equals the length exactly, never for an unknown
            // length.
            if (bytesWritten == contentLength()) {
                listener.onComplete()
            }
        }
    }

}
