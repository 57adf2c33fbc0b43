package scene

/** The button's text (its label value), for callers that set it as text. */
var Button2.text: String?
    get() = labelValue
    set(value) {
        labelValue = value
    }
