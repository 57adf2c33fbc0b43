package layers

import android.opengl.GLES20
import rs.lib.mp.pixi.MpTexture

/** A layer that adds its texture's light to what lies below it. */
interface GlowLayer

/** A [GlowLayer] drawn additively (source times its alpha, plus the destination). */
class GlowLayerImpl(texture: MpTexture) : BlendLayer(texture, GLES20.GL_SRC_ALPHA, GLES20.GL_ONE), GlowLayer
