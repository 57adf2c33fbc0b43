package yo.window

import rs.lib.mp.event.Signal
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

/** The location and moment the window shows, and whether its scene plays. */
class WindowModel(@get:JvmName("locationValue") val location: Location, @get:JvmName("momentModelValue") val momentModel: MomentModel) {
    val onPlayChange = Signal<Any?>()
    private var play = false

    fun getLocation(): Location = location

    fun getMomentModel(): MomentModel = momentModel

    fun getLocationData(): MomentModel = momentModel

    fun isPlay(): Boolean = play

    /** Plays or stops the scene; onPlayChange tells a change. */
    fun setPlay(value: Boolean) {
        if (play == value) return
        play = value
        onPlayChange.dispatch(null)
    }

    /** The main screen's own location and moment model go with it (the wallpaper's are its WallpaperMoment's). */
    fun dispose() {
        location.dispose()
        momentModel.dispose()
    }
}
