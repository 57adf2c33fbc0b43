package app.main

import yo.app.R

/** Drawable resources by name. */
object ImageResources {
    /** The id of the drawable named [name]; throws if the app has none of that name. */
    @JvmStatic
    fun toResId(name: String): Int = R.drawable::class.java.getField(name).getInt(null)
}
