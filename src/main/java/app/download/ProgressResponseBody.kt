package app.download

import core.Logger
import java.io.IOException
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer
import rs.lib.mp.task.Task

// This custom ResponseBody class will notify us of the network call progress
// whenever there is a change. It will do this by calling the task's progress.
class ProgressResponseBody(private val task: Task, private val body: ResponseBody) :
    ResponseBody() {

    /**
     * Lazy, so the wrapped source is created once and every source() call shares one buffer and
     * one byte count.
     */
    private val bufferedSource: BufferedSource by lazy {
        newProgressSource(body.source()).buffer()
    }

    override fun contentLength(): Long {
        return body.contentLength();
    }

    override fun contentType(): MediaType? {
        return body.contentType();
    }

    override fun source(): BufferedSource {
        return bufferedSource;
    }

    private fun newProgressSource(source: Source): Source {
        return ProgressSource(source)
    }


    // a source that wraps another source to notify whenever there is new data.
    private inner class ProgressSource(delegate: Source) :
        ForwardingSource(delegate) {

        /**
         * An Int total overflows past about 2 GB, so progress is only correct for smaller bodies.
         */
        private var bytesRead = 0;

        @Throws(IOException::class)
        override fun read(sink: Buffer, byteCount: Long): Long {
            // This local shadows the running total field; this.bytesRead below means the field.
            var bytesRead = super.read(sink, byteCount);

            // read() returns the number of bytes read, or -1 if this source is exhausted.
            if (bytesRead != -1L) {
                this.bytesRead += bytesRead.toInt()
            }

            // contentLength() is -1 when the length is unknown, so the task then receives -1 as
            // the total.
            val contentLength = body.contentLength().toInt()
            Logger.log("progress http response ${this.bytesRead}/${contentLength}")
            // notify our task more progress has advanced
            task.progress(this.bytesRead, contentLength)

            return bytesRead;
        }
    }
}
