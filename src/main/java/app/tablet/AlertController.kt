package app.tablet

/**
 * The row of the tablet screen's alerts (the location's status and info panels), side by side
 * [gap] apart.
 */
class AlertController(private val screen: HudView, gap: Float) : StackBox(false, gap) {
    fun setTop(value: Float) = setY(value)
}
