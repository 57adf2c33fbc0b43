package rs.lib.mp.pixi

import core.MainThread

/**
 * A renderer with no GL surface whose thread is the main looper, for driving the display tree in tests.
 */
class TestRenderer : MpPixiRenderer("test") {
    init {
        threadController = MainThread.getInstance()
    }

    override fun createTextureManager(): MpTextureManager = MpTextureManager(this)

    override fun isRenderEnabled(): Boolean = false

    override fun onRenderFrame() {
    }
}

class TestStage(renderer: MpPixiRenderer) : PixiStage(renderer)
