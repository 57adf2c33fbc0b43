package yo.window

/** Records the window's frames while [isRecording]; the host platform makes it (createRecorder). */
open class Recorder {
    var isRecording = false
        private set

    open fun start() {
        isRecording = true
    }

    open fun stop() {
        isRecording = false
    }
}
