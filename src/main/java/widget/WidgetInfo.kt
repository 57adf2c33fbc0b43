package widget

/** A home-screen widget the app offers: its name, preview picture and provider. */
class WidgetInfo(@JvmField val title: String, @JvmField val previewResId: Int, @JvmField val providerClass: Class<*>) {
    override fun toString() = "WidgetInfo($title, ${providerClass.simpleName})"
}
