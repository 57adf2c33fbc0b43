package app.eraser

import yo.lib.mp.model.landscape.LandscapeInfo

/** How the preview shows a photo's masked sky: cut out (the live sky shows through) or kept. */
object MaskTypes {
    const val SKY_CUT = 0
    const val PHOTO_SKY = 1

    @JvmStatic
    fun of(info: LandscapeInfo): Int = if (info.manifest.defaultView.wantSky) SKY_CUT else PHOTO_SKY
}
