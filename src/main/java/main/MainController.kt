package main

/**
 * The host's side of the main view: it finishes (the activity closes) once, after which the
 * view's queued work is skipped.
 */
class MainController {
    private var finishing = false

    fun isFinishing(): Boolean = finishing

    fun finish() {
        finishing = true
    }
}
