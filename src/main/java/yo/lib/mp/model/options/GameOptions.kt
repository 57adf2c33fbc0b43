package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.YoModel

/**
 * The games' options under the "game" node; each change is written to the options store at once.
 */
object GameOptions : OptionsNode("game") {
    /** The football game: its high score and whether its prize was given. */
    object Football : OptionsNode("football") {
        private var highScore = 0L
        private var prizeGranted = false

        fun getHighScore(): Long = highScore

        fun setHighScore(value: Long) {
            if (highScore == value) return
            highScore = value
            save()
        }

        fun isPrizeGranted(): Boolean = prizeGranted

        fun setPrizeGranted(value: Boolean) {
            if (prizeGranted == value) return
            prizeGranted = value
            save()
        }

        private fun save() {
            invalidate()
            YoModel.options.apply()
        }

        override fun doReadJson(json: JsonObject?) {
            highScore = JsonUtils.getLong(json, "highScore", 0L)
            prizeGranted = JsonUtils.getBoolean(json, "prizeGranted", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            if (highScore != 0L) JsonUtils.putLong(parent, "highScore", highScore)
            if (prizeGranted) JsonUtils.putBoolean(parent, "prizeGranted", true)
        }
    }

    init {
        addChild(Football)
    }
}
