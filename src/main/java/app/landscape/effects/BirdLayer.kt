/*
 * Shows a flock of birds above the horizon, sized by time of day and weather. Full or light
 * updates and shallow attach recompute the count. Night or a count of zero disposes the single
 * Bird, and a positive count creates it or resizes the one present. The Bird is tinted for depth
 * baseSize and plays only while the part plays.
 */
package app.landscape.effects

import app.thunder.TimeDelta
import birds.Bird
import landscape.LandscapePart
import kotlin.math.floor
import kotlin.random.Random

class BirdLayer(private val baseSize: Float, symbolName: String, groupName: String): LandscapePart(symbolName, groupName) {
    private var offsetX = 0f
    private var offsetY = 0f
    private var bird: Bird? = null
    private var birdCount = 0
    var birdType: String = "crow"

    init {
        ownScale = baseSize
    }

    /**
     * Places the flock at horizon − offsetX·scale + offsetY·scale: horizon 500, scale 2, offsetX
     * 30 and offsetY 5 give 450. Speed is scale·200/baseSize, so scale 2 and baseSize 100 give 4.
     * It reads birdCount, so the count must be set before this runs.
     */
    private fun createBird() {
        val scale = getGlobalScale()
        val container = getContainer()
        val horizonY = landscapeView.getHorizonPixelY().toFloat()
        val viewWidth = landscapeView.getViewWidth().toFloat()
        val height = offsetX * scale
        val y = horizonY - height + offsetY * scale
        val textureAtlas = stage.requireTextureAtlas
        val regions = textureAtlas.getSubTextures("SimpleBird")
        val b = Bird(regions, renderer)
        b.setType(birdType)
        val spacing = 20 * scale
        b.spread = spacing
        b.timeRnd = spacing
        b.setFlockSize(birdCount)
        b.moveSpeed = scale * 200.0f / baseSize
        b.setX(0f)
        b.setY(y)
        b.setMinMaxX(viewWidth, height)
        b.randomize()
        container.addChild(b)
        b.setPlay(isPlaying())
        bird = b
        refreshBird()
    }

    /**
     * Starts at 4 to 7 birds (random 0.6 gives floor(6.4) = 6), with a 2% chance of 12. With
     * weather known, a temperature outside −6..30 or a wind above 15 gives 0, a wind above 10 sets
     * 5, and light precipitation caps the count at 5. A NaN temperature or wind changes nothing.
     */
    private fun calcBirdCount(): Int {
        var count = floor(4 + Random.nextFloat() * 4).toInt()
        if (Random.nextFloat() < 0.02) {
            count = 12
        }
        val mw = context.model.weather
        if (!mw.have) return count
        val value = mw.temperature.getValue()
        if (!java.lang.Float.isNaN(value) && (value < -6 || value > 30)) {
            return 0
        }
        val wind = mw.wind.speed.getValue()
        if (wind > 10) {
            if (wind > 15) {
                return 0
            }
            count = 5
        }
        if (mw.sky.precipitation.have() && "light" == mw.sky.precipitation.intensity) {
            count = minOf(count, 5)
        }
        return count
    }

    private fun updateBirds() {
        var flag = !context.sky.isNight()
        birdCount = 0
        if (flag) {
            birdCount = this.calcBirdCount()
        }
        if (birdCount == 0) flag = false
        this.setBirdsVisible(flag)
        if (!flag) return
        val b = bird ?: return
        refreshBird()
        b.setFlockSize(birdCount)
    }

    private fun refreshBird() {
        val b = checkNotNull(bird)
        context.computeColorTransform(b.tint, baseSize)
        b.applyTint()
    }

    /**
     * Returns early when the bird's presence already matches v, so repeated calls neither recreate
     * it nor dispose it twice.
     */
    private fun setBirdsVisible(v: Boolean) {
        val b = this.bird
        if (b!=null == v) {
            return
        }
        if (!v) {
            b?.dispose()
            bird = null
            return
        }
        createBird()
    }

    fun setOffsetX(value: Float) {
        offsetX = value
    }

    fun setOffsetY(value: Float) {
        offsetY = value
    }

    override fun onUpdate(delta: TimeDelta) {
        if (!delta.all && !delta.light) return
        updateBirds()
    }

    override fun onVisibilityChanged(isVisible: Boolean) {
        bird?.setPlay(isPlaying())
    }

    override fun onAttachShallow() {
        updateBirds()
    }

    override fun onDetachShallow() {
        setBirdsVisible(false)
    }

    companion object
}
