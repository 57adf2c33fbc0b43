package mask

import image.PixelBuffer

/**
 * The sky mask editor the window shows over a photo: the user paints out the sky and leaves with
 * an action and the mask as PNG bytes (null when nothing was painted).
 */
interface MaskEditor {
    enum class MaskAction {
        /** Left with the back action: the wizard goes one step back. */
        BACK,

        /** Left with the mask accepted. */
        DONE,
    }

    fun open(
        landscapePath: String?,
        photo: PixelBuffer,
        mask: ByteArray?,
        callback: (MaskAction, ByteArray?) -> Unit,
    )
}
