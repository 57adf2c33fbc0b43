/*
 * Holds an EGL context and checks whether the calling thread has no EGL context current.
 */
package app.gfx

import android.opengl.EGL14
import android.opengl.EGLContext

class EglContextHolder(private val native: EGLContext) {

    val isNoContext: Boolean
        get() = EGL14.eglGetCurrentContext() == EGL14.EGL_NO_CONTEXT
}
