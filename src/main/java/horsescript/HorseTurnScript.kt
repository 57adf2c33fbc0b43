package horsescript

import animal.Horse
import core.Direction

/** Turns the horse around: plays its turn clip once, then it faces the other way. */
class HorseTurnScript(horse: Horse) : HorseScript(horse) {
    private var elapsed = 0L

    override fun doStart() {
        elapsed = 0L
        horse.showClip(Horse.CLIP_TURN)
    }

    override fun update(ms: Long) {
        elapsed += ms
        if (elapsed < horse.getClipDuration(Horse.CLIP_TURN)) return
        horse.direction = Direction.opposite(horse.direction)
        horse.showClip(Horse.CLIP_IDLE)
        finish()
    }
}
