package app.prompt

import rs.lib.mp.event.Signal

/**
 * The ringing alarm's prompt on the window (GL thread): the user snoozes it (result 1) or
 * dismisses it (2); onFinish tells, once per opening.
 */
class AlarmPrompt {
    @JvmField
    val onFinish = Signal<Any?>()

    @JvmField
    var result = 0
    private var open = false

    fun isOpen(): Boolean = open

    fun open() {
        result = 0
        open = true
    }

    fun close() {
        open = false
    }

    /** The user's answer: 1 snooze, 2 dismiss. */
    fun finish(result: Int) {
        if (!open) return
        this.result = result
        open = false
        onFinish.dispatch(null)
    }
}

/** The prompts the window opens over its landscape. */
class PromptScene {
    private val alarmPrompt = AlarmPrompt()

    fun getCurrentPrompt(): AlarmPrompt = alarmPrompt
}
