package app.clock2

import rs.lib.mp.pixi.Bitmap2

/**
 * The pressure trend arrow: an ArrowIcon whose rotation shows the trend (up rising, down falling).
 */
class PressureArrow(bitmap: Bitmap2) : ArrowIcon(bitmap)
