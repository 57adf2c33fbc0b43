package layers

import android.opengl.GLES20
import rs.lib.mp.pixi.MpTexture

/** A layer that keeps what lies below it only where its texture is opaque. */
interface MaskLayer

/** A [MaskLayer] drawing its texture's alpha onto the target (destination times source alpha). */
class MaskLayerImpl(texture: MpTexture) : BlendLayer(texture, GLES20.GL_ZERO, GLES20.GL_SRC_ALPHA), MaskLayer
