package main

import rs.lib.mp.event.MpSignal

/**
 * The model of the main view that the landscape screens show: its [MainContent], its window mode
 * (normal or fullscreen) and the safe insets the display leaves free of cut-outs and system bars.
 * Each change is told through its signal, with the new value as the payload.
 */
class MainModel(private val content: MainContent) {
    /** The insets of the safe area, in pixels from each edge. */
    data class Insets(val left: Float, val top: Float, val right: Float, val bottom: Float)

    val onWindowModeChange = MpSignal()
    val onSafeInsetsChange = MpSignal()

    fun getContent(): MainContent = content

    /** The window mode: fullscreen hides the system bars, normal shows them. */
    var isFullscreen: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            onWindowModeChange.dispatch(value)
        }

    var safeInsets = Insets(0f, 0f, 0f, 0f)
        set(value) {
            if (field == value) return
            field = value
            onSafeInsetsChange.dispatch(value)
        }
}
