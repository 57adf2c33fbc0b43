package rs.lib.mp.thread

/**
 * Frames on demand for a thread: requestFrame asks for one more frame, which runs the thread's
 * frame tick (its posted work, then its tick listeners) after [FRAME_MS]. Requests made before
 * that frame share it.
 */
class FrameController(private val controller: ThreadController) {
    var isFramePending = false
        private set

    private val frame: () -> Unit = {
        isFramePending = false
        controller.tick()
    }

    fun requestFrame() {
        if (isFramePending || controller.isDisposed()) return
        isFramePending = true
        controller.postDelayed(frame, FRAME_MS)
    }

    companion object {
        const val FRAME_MS = 16L
    }
}
