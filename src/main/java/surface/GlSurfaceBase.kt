package surface

import android.content.Context
import android.opengl.GLSurfaceView

/**
 * Base of the program's GL views: a GLSurfaceView whose renderer and EGL set-up the subclass
 * chooses.
 */
abstract class GlSurfaceBase(context: Context) : GLSurfaceView(context)
