package i6

import rs.lib.mp.pixi.PixiStage

/**
 * Sends work on behalf of a stage; disposed with the stage, after which it sends nothing.
 */
class Dispatcher(val stage: PixiStage) {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
