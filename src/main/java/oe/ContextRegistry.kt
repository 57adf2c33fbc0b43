package oe

import app.thunder.ColorTransformHelper

/** The landscape contexts alive now (a preview's, the window's); dropped ones go with their owner. */
object ContextRegistry {
    private val contexts = java.util.WeakHashMap<ColorTransformHelper, Boolean>()

    @JvmStatic
    fun register(context: ColorTransformHelper) {
        contexts[context] = true
    }
}
