package hg

import yo.app.R

/** Menus of the sky eraser's screens. */
object Menus {
    @JvmField val done = R.menu.sky_eraser_done
    @JvmField val preview = R.menu.sky_eraser_preview
}
