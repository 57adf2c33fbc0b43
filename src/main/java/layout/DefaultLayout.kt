package layout

import config.AppConfig
import rs.lib.mp.pixi.DisplayContainer

/**
 * Stacks the children top down, each on its own line (see ColumnLayout), placed across the width
 * by clip(gravity): Android Gravity's horizontal bits, 3 left, 1 center, 5 right (with the relative
 * flag 0x800000, start and end follow the app's writing direction).
 */
class DefaultLayout : ColumnLayout() {
    private var gravity = 3

    fun clip(gravity: Int) {
        this.gravity = gravity
    }

    override fun layout(container: DisplayContainer, width: Float, height: Float) {
        val mirrored = gravity and 0x800000 != 0 && AppConfig.isRtl
        alignment = when (gravity and 7) {
            1 -> ALIGN_CENTER
            5 -> if (mirrored) ALIGN_START else ALIGN_END
            else -> if (mirrored) ALIGN_END else ALIGN_START
        }
        super.layout(container, width, height)
    }
}
