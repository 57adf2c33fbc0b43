package horsescript

import animal.Horse

/** The horse stands idle for [count] plays of its idle clip, then the script finishes. */
class HorseWaitScript(horse: Horse) : HorseScript(horse) {
    var count = 1
    private var elapsed = 0L

    override fun doStart() {
        elapsed = 0L
        horse.showClip(Horse.CLIP_IDLE)
    }

    override fun update(ms: Long) {
        elapsed += ms
        if (elapsed >= count * horse.getClipDuration(Horse.CLIP_IDLE)) finish()
    }
}
