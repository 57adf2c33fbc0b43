/*
 * Shows a country flag on a pole in the landscape, taking the country from the current location
 * and falling back to "us". A texture loader is created during preload or when the location
 * switches. Its finish listener builds a pole rectangle and a FlagSprite in the part's container,
 * but only once the part is attached; onAttachShallow does the same if the preload already
 * succeeded. While a flag exists, weather, light or full updates refresh its wind speed and color
 * transform, and on one notable date a FlagScroller animates it. Detaching removes both children
 * and unsubscribes from location changes.
 */
package scene.flag

import app.stick.FlagSprite
import app.thunder.TimeDelta
import textures.FlagTexture
import landscape.LandscapePart
import core.DebugFlags
import core.Logger
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.MpEventListener
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.SolidRect
import rs.lib.mp.pixi.TextureLoadTask as TextureLoader
import rs.lib.mp.task.PreloadTask
import rs.lib.mp.task.Task
import color.ColorTransforms
import yo.lib.mp.model.location.LocationDelta

class CountryFlagView(name: String, pseudoZ: Float) : LandscapePart(name) {
    private var myLoadTask: TextureLoader? = null
    private var myFlag: FlagSprite? = null
    private var myCountryCode: String? = null
    private var myFlagScroller: FlagScroller? = null
    /**
     * Pole width before scaling; buildFlag multiplies it by the global scale, so at scale 2 the
     * pole is 5 wide.
     */
    private var myFlagWidthScale = 2.5f
    private var myFlagColor = 11184810
    /**
     * Strength of the tint applied in updateColorTransform before the scene's transform is
     * concatenated onto it.
     */
    private var myColorStrength = 0.25f
    /**
     * Reused buffer that computeColorTransform fills on every color update.
     */
    private val myColorTransform = ColorTransforms.create()
    private val myDeltaListener: MpEventListener = object : MpEventListener {
        override fun onEvent(event: Any?) {
            val delta = (event as DeltaEvent).delta as LocationDelta
            // Only location switches matter; other location changes are ignored.
            if (delta.switched) {
                // In a questionable region any shown flag and pending load are dropped and the
                // code is cleared, so a later switch to any country starts a fresh load.
                if (isQuestionableRegion()) {
                    if (this@CountryFlagView.getFlagSprite() != null) {
                        this@CountryFlagView.removeFlag()
                    }
                    if (this@CountryFlagView.myLoadTask != null) {
                        this@CountryFlagView.myLoadTask?.cancel()
                        this@CountryFlagView.myLoadTask = null
                    }
                    this@CountryFlagView.myCountryCode = null
                } else {
                    val countryCode = resolveCountryCode()
                    // Reloads only when the country differs from the recorded code.
                    // createPreloadTask records the code before loading finishes, so switching to
                    // the same country during a load does not start a second one.
                    if (this@CountryFlagView.myCountryCode != countryCode) {
                        this@CountryFlagView.startFlagLoad(countryCode)
                    }
                }
            }
        }
    }

    /**
     * Flag base height in unscaled units; getScaledBaseY scales it, and FlagScroller stops there.
     */
    @JvmField
    var flagY = 0f
    /**
     * Unscaled flag height; buildFlag multiplies it by the global scale and derives the width from
     * the texture aspect.
     */
    @JvmField
    var flagHeight = 40f

    init {
        this.setAppliedPseudoZ(pseudoZ)
    }

    /**
     * Only the load is cancelled here; the flag itself is removed in onDetachShallow.
     */
    override fun onDisposed() {
        Logger.info("doDispose(), this=$this")
        if (this.myLoadTask != null) {
            myLoadTask?.cancel()
            this.myLoadTask = null
        }
    }

    override fun onUpdate(delta: TimeDelta) {
        // updateColorTransform throws without a flag, hence the null check.
        if (this.myFlag != null) {
            if (delta.all
                || delta.weather
                || delta.light
            ) {
                this.updateColorTransform()
            }
        }
    }

    fun getScaledFixedY(): Int {
        val scale = this.getGlobalScale()
        // Truncates toward zero after scaling, e.g. fixedY 101 at scale 1.5 gives 151.
        return (fixedY * scale).toInt()
    }

    fun getFlagSprite(): FlagSprite? {
        return this.myFlag
    }

    fun getScaledBaseY(): Int {
        val scale = this.getGlobalScale()
        // Same truncation as getScaledFixedY; the pole spans between the two values.
        return (flagY * scale).toInt()
    }

    protected override fun onAttachShallow() {
        Logger.info("doAttach(), this=$this")
        // Covers two cases: a loader that succeeded while the part was detached, when
        // FlagLoadListener skipped building, and reattachment after onDetachShallow removed the
        // flag.
        if (this.myLoadTask != null && myLoadTask!!.isSuccess()) {
            val texture = (myLoadTask!!).texture as MpTexture
            this.buildFlag(texture)
        }

        // Subscribed here and removed in onDetachShallow, so switches are handled only while
        // attached.
        this.context.getLocation().onChange.add(this.myDeltaListener)
    }

    protected override fun createPreloadTask(): Task? {
        // No task in a questionable region, so no flag is loaded until a switch leaves it.
        if (this.isQuestionableRegion()) {
            return null
        } else {
            Logger.info("doCreatePreloadTask(), this=$this")
            var countryCode = this.resolveCountryCode()
            // Debug and test builds load the "us" flag whatever the location.
            if (DebugFlags.isDebug || DebugFlags.isTest) {
                countryCode = "us"
            }

            // Recorded before loading so the switch listener can compare against it.
            this.myCountryCode = countryCode
            this.myLoadTask = this.createFlagTask(countryCode)
            val ts = myLoadTask!!
            val task = PreloadTask(500L, ts)
            // The loader is also kept in myLoadTask so onAttachShallow can build from it once it
            // has succeeded.
            task.setOptional(true)
            return task
        }
    }

    protected override fun onDetachShallow() {
        Logger.info("doDetach(), this=$this")
        this.context.getLocation().onChange.remove(this.myDeltaListener)
        // Removing the flag also clears myCountryCode, so after reattach the next switch reloads
        // even an unchanged country.
        if (this.myFlag != null) {
            this.removeFlag()
        }

    }

    /**
     * The pole rectangle spans from getScaledFixedY() up to getScaledBaseY(); the flag's width
     * follows the texture aspect, e.g. a 256x128 texture at height 40 gives width 80.
     */
    private fun buildFlag(texture: MpTexture) {
        val c = this.getContainer()
        val globalScale = this.getGlobalScale()
        val r = SolidRect()
        r.setY(getScaledBaseY().toFloat() - getScaledFixedY().toFloat())
        r.setSize(this.myFlagWidthScale * globalScale, getScaledFixedY().toFloat() - getScaledBaseY().toFloat())
        r.setColor(this.myFlagColor)
        c.addChild(r)
        val h = (flagHeight * globalScale).toInt()
        // The division is done in float, e.g. at scale 1.5 with flagHeight 40, h is 60 and a
        // 256x128 texture gives w 120.
        val w = texture.getWidth() * h.toFloat() / texture.getHeight()
        val windSpeed = this.context.getWindSpeed()
        val f = FlagSprite(texture)
        f.setY(getScaledBaseY().toFloat() - getScaledFixedY().toFloat())
        f.setSize(w.toInt(), h)
        f.setWindSpeed(windSpeed)
        c.addChild(f)
        this.myFlag = f
        // Called only after myFlag is set, because updateColorTransform requires it.
        this.updateColorTransform()
        val seasonDay = this.context.model.day.isNotableDate(5)
        // The raising animation runs only on notable date 5 while the context is playing;
        // otherwise the flag stays where it was placed.
        if (seasonDay && this.context.isPlaying()) {
            this.myFlagScroller = FlagScroller(this)
            myFlagScroller?.start()
        }

    }

    private fun createFlagTask(countryCode: String): TextureLoader {
        // The country code goes straight into the asset path, e.g. "de" gives flag/256/de.png.
        val path = "flag/256/$countryCode.png"
        // 604800000 ms is seven days
        val texture = FlagTexture(this.renderer, path, 604800000L)
        texture.setPriority(4)
        texture.onStartSignal.add(object : MpEventListener {
            override fun onEvent(e: Any?) {
                // Registers the texture with the landscape's task tracking when it starts.
                this@CountryFlagView.getLandscape().trackTask(texture)
            }
        })
        // Registered with once, so the listener handles this loader's first finish only.
        texture.onFinishSignal.once(CountryFlagView.FlagLoadListener(texture, this, countryCode))
        return texture
    }

    private fun resolveCountryCode():   String {
        val info = this.context.getLocation().requireInfo()
        // Locations without a country code fall back to "us".
        return info.findCountryCode() ?: "us"
    }

    private fun isQuestionableRegion(): Boolean {
        return this.context.getLocation().requireInfo().isQuestionableRegion()
    }

    private fun startFlagLoad(countryCode: String) {
        // The previous loader is cancelled before being replaced, and the new one is started
        // explicitly here.
        if (this.myLoadTask != null) {
            myLoadTask?.cancel()
        }

        val task = this.createFlagTask(countryCode)
        task.start()
        this.myLoadTask = task
    }

    private fun removeFlag() {
        // Throws when no flag exists, so callers check getFlagSprite first.
        if (this.myFlag == null) {
            throw IllegalStateException("myFlag is null")
        } else {
            // The scroller is stopped first because its tick listener throws once getFlagSprite
            // returns null.
            if (this.myFlagScroller != null) {
                myFlagScroller?.stop()
                this.myFlagScroller = null
            }

            // Clears every child of the container, so the pole rectangle goes with the flag and
            // buildFlag can add both again.
            this.getContainer().removeChildren()
            this.myFlag = null
            this.myCountryCode = null
        }
    }

    private fun updateColorTransform() {
        val windSpeed = this.context.getWindSpeed()
        val myFlag = this.myFlag ?: throw IllegalStateException("Required value was null.")
        val s = sprite ?: throw IllegalStateException("Required value was null.")
        // Wind speed is refreshed here too, so the weather updates in onUpdate reach the sprite.
        myFlag.setWindSpeed(windSpeed)
        val colorFlag = s.requestColorTransform()
        // The tint is set first. The scene transform for this part's pseudo-Z is then concatenated
        // onto it, and the result is written back into colorFlag before being applied.
        ColorTransforms.setTint(colorFlag, 16777215, this.myColorStrength)
        this.context.computeColorTransform(this.myColorTransform, this.getAppliedPseudoZ())
        ColorTransforms.concat(colorFlag, this.myColorTransform, colorFlag)
        s.applyColorTransform()
    }

    /**
     * Finish handler for one loader: ignores failed loads, prepares the texture on the renderer,
     * replaces any current flag and builds the new one only if the part is attached.
     */
    private class FlagLoadListener(private val texture: FlagTexture, private val view: CountryFlagView, private val code: String) : MpEventListener {
        override fun onEvent(e: Any?) {
            if (!texture.isSuccess()) {
                return
            }
            val tx = texture.texture as MpTexture
            // tx.create() runs through the renderer's post and is skipped if the texture was
            // disposed in the meantime.
            this.view.renderer.post {
                if (!tx.isDisposed()) {
                    tx.create()
                }
            }
            if (this.view.getFlagSprite() != null) {
                this.view.removeFlag()
            }

            this.view.myCountryCode = this.code
            // When detached, the flag is built later by onAttachShallow from myLoadTask.
            if (this.view.attached) {
                this.view.buildFlag(tx)
            }
        }
    }
}
