package io

import java.io.Closeable
import java.io.IOException

/**
 * Stream helpers for code that must release a file or stream whatever state it is in.
 */
object IoUtils {
    /** Closes [closeable] when it is not null; an error while closing is dropped. */
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        if (closeable == null) return
        try {
            closeable.close()
        } catch (e: IOException) {
            // nothing left to do with a stream that fails to close
        }
    }
}
