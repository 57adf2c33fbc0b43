package main

import dialog.DialogButton
import rs.lib.mp.event.Signal

/**
 * Opens the main view's dialogs: a builder collects a dialog's parts and its show/open hands it
 * to the host, which listens to onOpen (the payload is the builder) and shows it.
 */
class DialogController {
    val onOpen = Signal<Any>()

    fun createAlert(): AlertBuilder = AlertBuilder(this)

    fun createInfoDialog(): InfoDialogBuilder = InfoDialogBuilder(this)

    /** An alert: a title, a message and its buttons. */
    class AlertBuilder(private val controller: DialogController) {
        private var title: String? = null
        private var message: String? = null
        val buttons = ArrayList<DialogButton>()

        fun getTitle(): String? = title

        fun setTitle(value: String) {
            title = value
        }

        fun getMessage(): String? = message

        fun setMessage(value: String) {
            message = value
        }

        /** The message under the title (as getMessage). */
        fun getSummary(): String? = message

        fun setSummary(value: String) {
            message = value
        }

        fun addButton(button: DialogButton) {
            buttons.add(button)
        }

        fun show() {
            controller.onOpen.dispatch(this)
        }
    }

    /** An info dialog: a header, a body and an image (by name). */
    class InfoDialogBuilder(private val controller: DialogController) {
        private var header: String? = null
        private var body: String? = null
        private var imageName: String? = null

        fun getHeader(): String? = header

        fun setHeader(value: String) {
            header = value
        }

        fun getBody(): String? = body

        fun setBody(value: String) {
            body = value
        }

        fun getImageName(): String? = imageName

        fun setImageName(value: String) {
            imageName = value
        }

        fun open() {
            controller.onOpen.dispatch(this)
        }
    }
}
