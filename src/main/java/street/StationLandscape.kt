package street

import landscape.LandscapeView
import landscape.LandscapeView3
import sound.SoundSettings

/**
 * The station landscape; taps on its signs go to its controller ([getController]): the cock on
 * the roof crows, the barber's scissors snip.
 */
class StationLandscape : LandscapeView() {
    private val station = StationController()

    fun getController(): StationController = station

    override fun doInit() {
        setModel(LandscapeView3(this))
    }

    inner class StationController {
        fun onCockTap() = play("cock")

        fun onScissorsTap() = play("scissors")

        private fun play(name: String) {
            context.soundManager?.play("yolib/$name", 0.1f * SoundSettings.masterVolume(), 0f)
        }
    }
}
