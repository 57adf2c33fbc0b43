package horsescript

import animal.Horse

/**
 * The horse answers a touch: it tosses its head (its head clip) [setRepeatCount] times, then
 * stands idle until [setDuration] ms have passed since the start.
 */
class HorseReactionScript(horse: Horse) : HorseScript(horse) {
    private var repeatCount = 1
    private var duration = 0L
    private var elapsed = 0L
    private var idle = false

    fun setRepeatCount(value: Int) {
        repeatCount = value
    }

    fun setDuration(ms: Long) {
        duration = ms
    }

    override fun doStart() {
        elapsed = 0L
        idle = false
        horse.showClip(Horse.CLIP_HEAD)
    }

    override fun update(ms: Long) {
        elapsed += ms
        if (!idle && elapsed >= repeatCount * horse.getClipDuration(Horse.CLIP_HEAD)) {
            idle = true
            horse.showClip(Horse.CLIP_IDLE)
        }
        if (idle && elapsed >= duration) finish()
    }
}
