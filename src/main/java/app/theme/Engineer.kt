package app.theme

import app.armature2.ArmatureHolder
import app.creature.CreatureBody
import audio.SoundPlayer
import device.DeviceProfile
import landscape.LandscapeView3
import random.Random2
import rs.lib.mp.pixi.RsMotionEvent
import street.creature.CreatureCrossing
import welrivex.StreetLocation
import street.creature.BouncingCreature
import street.creature.StreetCreatureContext

/**
 * A man (creature) of the street, drawn by the armature of [armatureHolder]. While the script
 * he runs (runScript) is running he is busy. A touch nearby makes him jump
 * ([startReaction]); seated at a table he joins a toast the same way.
 */
open class Engineer(creatureContext: StreetCreatureContext) : BouncingCreature(creatureContext) {
    /** The armature that draws the man's body. */
    lateinit var armatureHolder: ArmatureHolder

    /** STATE_IDLE until [start], STATE_ACTIVE while he lives on the street, STATE_DONE once he left. */
    var state = STATE_IDLE

    /** Whether the man starts by himself once he is on stage. */
    var autoStart = true

    /** The scale his armature was drawn at. */
    var baseScale = 0.35f

    var interactive: Boolean
        @JvmName("interactiveValue") get() = isInteractive
        @JvmName("interactiveSet") set(value) {
            isInteractive = value
        }

    var isSeated = false
        private set
    var isStationary = false
        private set
    /** Hit-tested by a box kept outside of him (e.g. the chair he sits on). */
    var isExternalBox = false
        private set

    private var reactionSpeed = 0f
    private var reactionDistance = 0f
    private var reactionRadius = 0f

    fun requireLandscapeView(): LandscapeView3 = landscapeView

    open fun isDone(): Boolean = isDisposed

    /** Busy while a script runs him. */
    fun isBusy(): Boolean = script?.isRunning == true

    fun start() {
        if (state != STATE_IDLE) return
        state = STATE_ACTIVE
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (autoStart) start()
    }

    override fun doExited() {
        super.doExited()
        state = STATE_DONE
    }

    override fun doDispose() {
        stopSound()
        for (effect in effects) effect.dispose()
        effects.clear()
        val s = script
        script = null
        if (s != null && s.isRunning) s.cancel()
        state = STATE_DONE
        super.doDispose()
    }

    fun setSeated(value: Boolean) {
        isSeated = value
    }

    /** A stationary man does not move by himself. */
    fun setStationary(value: Boolean) {
        isStationary = value
        if (value) {
            vx = 0f
            vz = 0f
        }
    }

    fun setExternalBox(value: Boolean) {
        isExternalBox = value
    }

    /** Raises his glass with the others at the table: a short jump. */
    fun joinToast() {
        setPauseDuration(0f)
        setAmplitude(15f * landscapeVectorScale)
        setDuration(300f)
        startBounce()
    }

    /** Speed of the jump, in world units per 100 ms. */
    fun setReactionSpeed(value: Float) {
        reactionSpeed = value
    }

    /** Height of the jump. */
    fun setReactionDistance(value: Float) {
        reactionDistance = value
    }

    /** The radius of the touch that he reacts to. */
    fun setReactionRadius(value: Float) {
        reactionRadius = value
    }

    /**
     * Jumps by 0.4 of the reaction distance, up and down at the reaction speed: a distance of 100
     * at speed 42 gives a 40 units high jump of about 476 ms.
     */
    fun startReaction() {
        if (reactionSpeed <= 0f || reactionDistance <= 0f) return
        setPauseDuration(0f)
        setAmplitude(reactionDistance * 0.4f)
        setDuration(2 * reactionDistance / reactionSpeed * 100f)
        startBounce()
    }

    // The man as the street's theme makes him (see reset and configure): kind, age, voice,
    // clothes and pace.

    /** The kind of man the spawner was asked for (CreatureSpawner.spawnByType). */
    var manType = 0

    /** Age in years; children are scaled by it. */
    var manAge = 30

    /** Put on the street by his spawner. */
    var active = false

    /** Plain clothes only: no coat and no extras. */
    var isPlain = false

    /** configure() varies his scale a little. */
    var randomizeScale = true

    /** Stands where he is put (e.g. a singer). */
    var isStatic = false

    var canWalk = true

    /** He laughs (one of [soundNames]) when tapped. */
    var hasVoice = false

    var soundNames: Array<String>? = null

    /** The step lengths of his walk (world units). */
    var minStepLength = 15.6f
    var maxStepLength = 40f

    /** The outfit shown (0: everyday clothes), taken from the state configure() finds. */
    var outfit = 0
        private set

    /** The scale his armature is drawn at on this screen (see [baseScale]). */
    var vectorScale: Float
        get() = baseScale
        set(value) {
            baseScale = value
        }

    /** Where he is on the street (the last location he entered). */
    var location: StreetLocation? = null
        private set

    /** He walks (his walk animation); set alone, it only marks him for [rebuild] (see [setWalking]). */
    @set:JvmName("isWalkingSet")
    var isWalking = false
    var isInDoor = false
        private set
    /** Moves by his own velocity (not while a door or a seat holds him). */
    var isAutonomous = true
        private set

    private val options = Options()
    private val effects = ArrayList<HeartEffect>()
    private var voice: SoundPlayer? = null

    /** What the spawner asks of him, e.g. [Options.indoor]: he is headed indoors. */
    class Options {
        var indoor = false
    }

    fun getOptions(): Options = options

    fun setBody(body: CreatureBody) {
        attachBody(body)
        armatureHolder = body
    }

    /**
     * Makes him anew for the street: drawn at [baseScale], in profile, sized by his picture, then
     * [configure]d.
     */
    open fun reset() {
        setScale(baseScale)
        val body = getBody()
        if (body.getArmature("Profile") != null) body.setView("Profile")
        val size = rs.lib.mp.pixi.Point2()
        rs.lib.mp.pixi.DisplayUtil.measureBounds(container, size)
        setSize(size.x * scale, size.y * scale)
        configure()
    }

    /**
     * Sets him up from his fields: a static man stands still, the rest walk; his body is dressed in
     * the outfit of his state.
     */
    open fun configure() {
        outfit = if (state in 0..6) state else 0
        if (isStatic) setStationary(true)
        setWalking(canWalk && !isStatic)
        if (speed <= 0f) setSpeedRange(DeviceProfile.density() * 10, DeviceProfile.density() * 15 * getScale())
        (getBody() as? GentlemanBody)?.dress(outfit)
        if (isStatic && hasVoice) playVoice()
    }

    /** His speed (world units a second) is drawn from [min]..[max]. */
    fun setSpeedRange(min: Float, max: Float) {
        setSpeed(min + (max - min) * Random2.nextFloat())
    }

    fun getSpeed(): Float = speed

    fun setSpeed(value: Float) {
        speed = value
    }

    /** Plays the walk animation (or stands still). */
    fun setWalking(value: Boolean) {
        isWalking = value
        val body = getBody()
        if (!value) return
        body.selectAnimation("walk")
        body.refresh()
    }

    /** In a doorway: out of the street's reach (no taps). */
    fun setInDoor(value: Boolean) {
        isInDoor = value
        isInteractive = !value
    }

    fun setAutonomous(value: Boolean) {
        isAutonomous = value
        if (!value) {
            vx = 0f
            vz = 0f
        } else if (!isStationary) {
            updateVelocityX()
            updateVelocityZ()
        }
    }

    /** Puts him on the screen where he stands now, in depth order. */
    fun update() {
        updateScreenPosition()
        updateZOrder()
    }

    /** His display x and y (in his parent, e.g. a house he is inside). */
    var dobX: Float
        get() = x
        set(value) {
            x = value
        }
    var dobY: Float
        get() = y
        set(value) {
            y = value
        }

    /** The street layer he walks in (see ThemeAccess). */
    fun getManLayer(): welrivex.WelriVex = welriVex

    fun enterLocation(value: StreetLocation?) {
        location = value
    }

    /** Puts him on the street (if he is not on it yet) at [location], facing its direction. */
    fun placeAt(location: StreetLocation) {
        worldX = location.position
        if (!location.posZ.isNaN()) worldZ = location.posZ
        if (location.direction != 0) direction = location.direction
        enterLocation(location)
        if (!welriVex.containsMan(this)) welriVex.addActor(this)
    }

    /** A pinned man stays where he is put: he does not walk off by himself. */
    var isPinned = false

    /** Makes him anew from his fields (after [manType], [isWalking] or [isPinned] changed); a man not walking stands still. */
    fun rebuild() {
        isStatic = isPinned || !isWalking
        if (!isStatic) setStationary(false)
        reset()
    }

    /** His body, with its armatures (e.g. "Sit"). */
    fun getSkeleton(): CreatureBody = getBody()

    fun getSkeletons(): CreatureBody = getBody()

    /** Puts him at [location] (see [placeAt]). */
    fun setStreetLocation(location: StreetLocation) = placeAt(location)

    /** Where a leash in his hand is held: world x and height, ahead of him at hand height. */
    fun getLeashPoint(): rs.lib.mp.pixi.Point2 =
        rs.lib.mp.pixi.Point2(worldX + directionSign * width * 0.3f, worldY + height * 0.45f)

    /** Shows his body in its pose (see CreatureBody.pose). */
    fun updateBody() = getBody().applyPose()

    /** An effect drawn over him (hearts) that lives with him. */
    fun addEffect(effect: HeartEffect) {
        effects.add(effect)
    }

    /** Raises his glass; a man at a cafe table does it his way. */
    open fun doToast() {
        joinToast()
    }

    /** A tap: a man with a voice laughs, and he hops. */
    override fun doTap(e: RsMotionEvent) {
        if (hasVoice) playVoice()
        setPauseDuration(0f)
        setAmplitude(10f * landscapeVectorScale)
        setDuration(250f)
        startBounce()
    }

    /** Turns away and walks off the street by its nearer end. */
    fun runAway() {
        isStatic = false
        canWalk = true
        setStationary(false)
        setAutonomous(true)
        val street = welriVex.findStreetAt(worldZ)
        if (street == null) {
            exited()
            return
        }
        direction = if (worldX < (street.minX + street.maxX) / 2) 1 else 2
        setWalking(true)
        val crossing = CreatureCrossing(this, street)
        crossing.setEntrySide(direction)
        runScript(crossing)
    }

    /** Plays one of his sounds (the first one for a singer, who loops it). */
    private fun playVoice() {
        val names = soundNames ?: return
        if (names.isEmpty()) return
        val manager = context.soundManager()?.manager ?: return
        stopSound()
        val p = SoundPlayer(manager, "yolib/" + if (isStatic) names[0] else names[(Random2.nextFloat() * names.size).toInt().coerceAtMost(names.size - 1)])
        p.setLoop(isStatic)
        p.setVolume(0.3f)
        p.setPan((screenX / landscapeView.viewWidth() * 2 - 1).coerceIn(-1f, 1f))
        p.setPlay(true)
        voice = p
    }

    fun stopSound() {
        voice?.dispose()
        voice = null
    }

    /** His scripts walk him (at his velocity, as his pace): he does not drift by it. */
    override val movesByVelocity: Boolean
        get() = false

    /** A man held by a door or a seat (or standing still) has no velocity. */
    override fun tick(timeDelta: Long) {
        if (!isAutonomous || isStationary) {
            vx = 0f
            vz = 0f
        }
        super.tick(timeDelta)
    }

    override fun doTick(dtMs: Long) {
        super.doTick(dtMs)
        for (effect in effects) effect.update(dtMs)
    }

    companion object {
        const val STATE_IDLE = 0
        const val STATE_ACTIVE = 1
        const val STATE_DONE = 2
    }
}
