/*
 * Collects GL type constants and thin static wrappers over GLES20 calls, plus a check that reads
 * and logs a pending GL error. The JvmName and JvmStatic annotations shape how these members
 * appear to Java callers.
 */
package app.gfx

import android.opengl.GLES20
import android.opengl.GLU
import core.Logger

object GlUtils {
    @get:JvmName("floatTypeValue")
    val floatType = GLES20.GL_FLOAT

    const val FLOAT = GLES20.GL_FLOAT

    fun getFloatType(): Int = floatType
    val halfFloatType = 36193
    val unsignedByteType = GLES20.GL_UNSIGNED_BYTE

    @JvmStatic
    fun glEnable(cap: Int) = GLES20.glEnable(cap)

    @JvmStatic
    fun glBlendFunc(sfactor: Int, dfactor: Int) = GLES20.glBlendFunc(sfactor, dfactor)

    @JvmStatic
    fun glClearColor(r: Float, g: Float, b: Float, a: Float) = GLES20.glClearColor(r, g, b, a)

    @JvmStatic
    fun glClear(mask: Int) = GLES20.glClear(mask)

    @JvmStatic
    fun checkGlError(text: String) {
        // Each call reads one error flag, so if several are set, the rest remain for later checks.
        val glGetError = GLES20.glGetError()
        if (glGetError != 0) {
            Logger.error("$text, glError ${errorToString(glGetError)}")
        }
    }

    private fun errorToString(error: Int): String {
        val code = "" + error
        val gluErrorString = GLU.gluErrorString(error)
        // Falls back to the bare numeric code when GLU has no description for it.
        return if (gluErrorString == null || gluErrorString == "") code else "$code \"$gluErrorString\""
    }
}
