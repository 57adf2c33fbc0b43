/*
 * Shows one of its textures at a time, stepping to the next each time doUpdateTransform runs while
 * play() is on and wrapping past the last. subTextures must not be empty, since the first is shown
 * at once.
 */
package rs.lib.mp.pixi

/**
 * Simple movie clip display object.
 */
class MovieClip(
    val subTextures: Array<TextureRegion>
) : Bitmap2(subTextures[0]) {
    private val frameStep = 1
    private val loopEnabled = true
    private var playing = false

    var currentFrame = 0
        private set

    init {
        isUpdateEnabled = true
    }

    override fun doUpdateTransform() {
        if (!playing) return

        currentFrame += frameStep
        if (loopEnabled == false) {
            if (currentFrame >= subTextures.size) {
                if (currentFrame > subTextures.size - 1) {
                    gotoFrame(subTextures.size - 1)
                }
                return
            }
        }
        texture = subTextures[currentFrame % subTextures.size]
    }

    val frameCount: Int get() = subTextures.size

    /**
     * Stops playback; the index is wrapped, so 5 with 4 frames shows frame 1 while currentFrame
     * keeps 5.
     */
    fun gotoFrame(index: Int) {
        playing = false
        currentFrame = index
        texture = subTextures[index % subTextures.size]
    }

    fun stop() {
        playing = false
    }

    /** Plays on from the current frame, one frame per drawn frame. */
    fun play() {
        playing = true
    }

    fun isPlaying(): Boolean = playing

    /** The frames of the clip, in order. */
    fun getFrames(): Array<TextureRegion> = subTextures
}
