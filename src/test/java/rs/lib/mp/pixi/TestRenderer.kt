package rs.lib.mp.pixi

/**
 * A renderer with no GL surface, for driving the display tree in tests.
 */
class TestRenderer : MpPixiRenderer("test") {
    override fun createTextureManager(): MpTextureManager = MpTextureManager(this)

    override fun isRenderEnabled(): Boolean = false

    override fun onRenderFrame() {
    }
}

class TestStage(renderer: MpPixiRenderer) : PixiStage(renderer)
