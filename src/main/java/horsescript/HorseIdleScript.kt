package horsescript

import animal.Horse

/** The horse stands idle; the script runs until another one replaces it. */
class HorseIdleScript(horse: Horse) : HorseScript(horse) {
    override fun doStart() {
        horse.showClip(Horse.CLIP_IDLE)
    }
}
