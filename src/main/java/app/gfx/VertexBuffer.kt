/*
 * Uploads vertex data and optional 16-bit index data into GL buffer objects on the first draw,
 * then sets interleaved attribute pointers from the attributes list before every draw. Attribute i
 * always maps to location i, and the stride and offsets come from component counts times byte
 * sizes. When the stored data or indices field is null, the array passed to a draw is uploaded
 * again on every call; when it is set, the existing buffer is only bound.
 */
package app.gfx

import android.opengl.GLES20
import rs.lib.android.RsAndroidNative
import java.nio.ByteBuffer

// dataType is the size in bytes of one vertex component: 1 = byte, 2 = short, 4 = float
class VertexBuffer(private val dataType: Int = 4) {
    /**
     * 0 means no GL buffer exists yet; release resets both ids so the next draw generates new
     * buffers.
     */
    private var vertexBufferId = 0
    private var indexBufferId = 0
    private var data: Any? = null
    private var indices: ShortArray? = null
    @get:JvmName("attributesValue")
    val attributes = mutableListOf<Pair<Int, Int>>()

    /** The vertex attributes: (component count, GL type) pairs, in order. */
    fun getAttributes(): MutableList<Pair<Int, Int>> = attributes

    /**
     * Byte size for each GL type; any type not listed counts as 4 bytes in the stride and offset
     * sums.
     */
    private val componentSizes = mapOf(
        GlUtils.unsignedByteType to 1,
        GlUtils.halfFloatType to 2,
        GlUtils.floatType to 4
    )

    private fun upload(vertexData: Any, indexData: ShortArray?) {
        vertexBufferId = IntArray(1).also { GLES20.glGenBuffers(1, it, 0) }[0]
        uploadVertices(vertexData)

        if (indexData != null) {
            indexBufferId = IntArray(1).also { GLES20.glGenBuffers(1, it, 0) }[0]
            uploadIndices(indexData)
        }
    }

    private fun enableAttributes() {
        // With attributes (2, float) and (4, unsigned byte), the stride is 2*4 + 4*1 = 12 bytes
        // and the offsets are 0 and 8.
        val stride = attributes.fold(0) { acc, point ->
            acc + point.first * (componentSizes[point.second] ?: 4)
        }
        var offset = 0
        for (i in 0 until attributes.size) {
            GLES20.glEnableVertexAttribArray(i)
            GLES20.glVertexAttribPointer(i, attributes[i].first, attributes[i].second, false, stride, offset)
            offset += attributes[i].first * (componentSizes[attributes[i].second] ?: 4)
        }
    }

    private fun uploadIndices(indexData: ShortArray) {
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId)
        // The byte length is 2 per short index.
        RsAndroidNative.instance.glBufferDataS(GLES20.GL_ELEMENT_ARRAY_BUFFER, (indexData.size * 2).toLong(), indexData, GLES20.GL_STATIC_DRAW)
    }

    private fun uploadVertices(data: Any) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId)
        // The array is cast according to dataType, so a mismatched array type throws
        // ClassCastException and any other dataType uploads nothing.
        when (dataType) {
            4 -> RsAndroidNative.instance.glBufferDataF(GLES20.GL_ARRAY_BUFFER, ((data as FloatArray).size * 4).toLong(), data, GLES20.GL_STATIC_DRAW)
            2 -> RsAndroidNative.instance.glBufferDataS(GLES20.GL_ARRAY_BUFFER, ((data as ShortArray).size * 2).toLong(), data, GLES20.GL_STATIC_DRAW)
            1 -> GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, (data as ByteArray).size, ByteBuffer.wrap(data), GLES20.GL_STATIC_DRAW)
        }
    }

    fun release() {
        // GL ignores id 0 in glDeleteBuffers, so release works when no index buffer was made.
        GLES20.glDeleteBuffers(1, intArrayOf(vertexBufferId), 0)
        GLES20.glDeleteBuffers(1, intArrayOf(indexBufferId), 0)
        vertexBufferId = 0
        indexBufferId = 0
    }

    fun drawArrays(dataOrDefault: Any?, pointsCount: Int) {
        // Uses the stored data if set; otherwise the argument must be non-null or checkNotNull
        // throws IllegalStateException.
        val dataNotNull = data ?: checkNotNull(dataOrDefault)

        if (vertexBufferId == 0) {
            upload(dataNotNull, null)
        } else if (data == null) {
            uploadVertices(dataNotNull)
        } else {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId)
        }

        enableAttributes()
        // Always draws a triangle strip starting at vertex 0.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, pointsCount)
        // Disables the same locations that enableAttributes turned on for this draw.
        repeat(attributes.size) { GLES20.glDisableVertexAttribArray(it) }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }



    fun drawElements(dataOrDefault: Any?, indicesDataOrDefault: ShortArray?, mode: Int, indicesLength: Int = -1) {
        val dataNotNull = data ?: checkNotNull(dataOrDefault)
        // Uses the indices from setIndices if present; otherwise the argument must be non-null.
        val indicesDataNotNull = indices ?: checkNotNull(indicesDataOrDefault)

        if (vertexBufferId == 0) {
            upload(dataNotNull, indicesDataNotNull)
        } else {
            if (data == null) {
                uploadVertices(dataNotNull)
            } else {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId)
            }

            // The vertex buffer may have been created by drawArrays without an index buffer, so
            // one is generated here on first use.
            if (indexBufferId == 0) {
                indexBufferId = IntArray(1).also { GLES20.glGenBuffers(1, it, 0) }[0]
                uploadIndices(indicesDataNotNull)
            } else if (indices == null) {
                uploadIndices(indicesDataNotNull)
            } else {
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId)
            }
        }

        // A negative length, including the default -1, draws every index; with 36 indices and -1,
        // 36 are drawn.
        val length = if (indicesLength < 0) indicesDataNotNull.size else indicesLength
        enableAttributes()
        // Offset 0 reads from the start of the bound element buffer.
        GLES20.glDrawElements(mode, length, GLES20.GL_UNSIGNED_SHORT, 0)
        repeat(attributes.size) { GLES20.glDisableVertexAttribArray(it) }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
    }


    /**
     * Once set, drawElements uses this array instead of its argument: it is uploaded when the
     * index buffer is first created and only bound after that.
     */
    fun setIndices(newIndices: ShortArray?) {
        indices = newIndices
    }
}
