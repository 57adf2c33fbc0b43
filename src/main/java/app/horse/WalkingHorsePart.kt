/*
 * Runs one horse inside a landscape view: it walks in from a side, idles, answers clicks with
 * sounds and scripted reactions, and walks out after a random delay. onStart builds the sound, the
 * scale, the hit rect, the timers and the click handler. onAttachShallow then puts the horse into
 * the container and arms the exit timer, so onStart must run before attach, because the lateinit
 * timers are used there. Control points fired by the horse compare its position with the area
 * edges: crossing an open edge hands the part to the host for removal, while nearing a closed edge
 * makes the horse turn. bubble and exitScript hold the running scripts and block that edge check
 * while either is set.
 */
package app.horse

import animal.Horse
import app.thunder.TimeDelta
import core.Direction
import core.Logger
import horsescript.HorseBubbleScript
import horsescript.HorseIdleScript
import horsescript.HorseReactionScript
import horsescript.HorseTurnScript
import horsescript.HorseWaitScript
import horsescript.HorseWalkScript
import interaction.PointerHandler as ClickHandler
import app.ui.ChildInserter as ContainerInserter
import kotlin.math.max
import kotlin.math.min
import landscape.LandscapePart
import random.Random2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Rect2
import sampling.RandomUtils
import script.YachtMover as Script
import script.SeriesScript
import timer.CountdownTimer
import audio.VolumeProvider
import yo.lib.mp.gl.sound.HorseSound

class WalkingHorsePart(
    myHost: WalkingHorsesPart,
    area: ViewSettings,
    type: Int,
    clipSet: Array<MovieClip>,
    name: String? = null,
    ssd: String? = null
) : LandscapePart(name, ssd) {
    private val host: WalkingHorsesPart = myHost

    val area: ViewSettings = area
    val horse: Horse = Horse(type, clipSet).also { it.name = "horse" }

    /**
     * setUpHorse overwrites this and colorTint each time the horse goes on stage, so values given
     * through the setters before attach do not survive it.
     */
    internal var horseName = "Millie"
    private var colorTint = 0xffffff
    internal var scaleFactor = 1f
    private val pointerHandler = ClickHandler()
    private var sound: HorseSound? = null
    private var bubble: HorseBubbleScript? = null
    private var exitScript: HorseTurnScript? = null
    /**
     * Counts clicks. resetPressCountTimer sets it back to 0 five seconds after the last click, and
     * a finished bubble clears it too.
     */
    private var pressCount = 0
    private var walkStartY = 0f
    private var updateCount = 0
    /**
     * Both timers are created in onStart; touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var exitTimer: CountdownTimer
    private lateinit var resetPressCountTimer: CountdownTimer
	
	init {
		setDistance(1000f)
	}

    /**
     * Acts only on success. It clears bubble so the next clicks start fresh, drops the press
     * count, returns the horse to idle and re-arms the exit timer that startBubble stopped.
     */
    private val bubbleDoneListener = object : Script.Callback {
        override fun onFinish(s: Script) {
            if (s.isSuccess()) {
                bubble = null
                pressCount = 0
                showMessage()
                armExitTimer()
            }
        }
    }

    /**
     * Queues the idle script after the first-click reaction completes successfully.
     */
    private val reactionDoneListener = object : Script.Callback {
        override fun onFinish(s: Script) {
            if (s.isSuccess()) {
                showMessage()
            }
        }
    }

    /**
     * The exit timer fires once after its random delay, and the horse then leaves through an open
     * edge.
     */
    private val exitTimerListener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            walkOut()
        }
    }

    private val resetTimerListener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            pressCount = 0
        }
    }

    /**
     * Returns early when the horse already has a parent, so a repeated attach does not insert it
     * twice. A type 0 horse on a weekend becomes "Billy" with a brown tint. The tint is stored
     * before updateColorTransform reads it.
     */
    private fun setUpHorse() {
        if (isOnStage()) return

        horseName = "Millie"
        var color = 0xffffff
        if (horse.getType() == 0 && context2.moment.day.isWeekend()) {
            horseName = "Billy"
            color = 0xbf9260
        }

        colorTint = color
        createLabelPart().insert(horse)

        horse.onControlPoint.add(controlPointListener)
        updateColorTransform()
    }

    /**
     * Direction 1 is paired with the left edge by walkIn and walkOut. Example with unitScale 1,
     * globalScale 2 and area.left 100: if the left edge is open, the host is notified once screenX
     * <= (100 - 25) * 2 = 150; if it is closed, the horse turns once screenX - 50 < 200.
     */
    private val controlPointListener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            // While a bubble or a turn is running the horse is neither turned again nor removed.
            if (bubble != null) return
            if (exitScript != null) return

            val dx = horse.unitScale * 50f
            if (horse.getDirection() == 1) {
                if (area.isLeftOpen) {
                    if (horse.getScreenX() <= (area.left - 50f * horse.unitScale / 2f) * globalScale) {
                        notifyHost()
                    }
                } else if (horse.getScreenX() - dx < area.left * globalScale) {
                    startLeaving()
                }
            } else {
                if (area.isRightOpen) {
                    if (horse.getScreenX() >= (area.right + 50f * horse.unitScale / 2f) * globalScale) {
                        notifyHost()
                    }
                } else if (horse.getScreenX() + dx > area.right * globalScale) {
                    startLeaving()
                }
            }
        }
    }

    private fun createLabelPart(): ContainerInserter {
        return ContainerInserter(getContainer())
    }

    private fun notifyHost() {
        host.removeHorsePart(this)
    }

    /**
     * Clearing exitScript lets the edge checks in controlPointListener run again.
     */
    private val leaveDoneListener = object : Script.Callback {
        override fun onFinish(s: Script) {
            if (s.isSuccess()) {
                exitScript = null
                showMessage()
            }
        }
    }

    private fun isOnStage(): Boolean {
        return horse.parent != null
    }

    /**
     * As written it returns false, so walkOutIfStaged returns at its first check.
     */
    private fun shouldWalkOutOnEntry(): Boolean {
        return false
    }

    fun showMessage() {
        val c = HorseIdleScript(horse)
        horse.runNextScript(c)
    }

    /**
     * A running bubble is restarted instead of stacked. A new one repeats 3 times from the current
     * world Y, and the exit timer stops so the horse cannot walk out during it.
     */
    private fun startBubble() {
        if (bubble != null) {
            bubble?.restart()
            return
        }
        val c = HorseBubbleScript(horse)
        c.setRepeatCount(3)
        walkStartY = horse.getWorldY()
        c.setBaseY(horse.getWorldY())
        c.onFinishCallback = bubbleDoneListener
        horse.runNextScript(c)
        exitTimer.stop()
        bubble = c
    }

    private fun pickEntranceSide(): Int {
        return if (Random2.instance.nextFloat() < 0.5) 1 else 2
    }

    /**
     * Unsubscribes from control points before removal and throws if the horse was disposed while
     * still parented.
     */
    private fun removeFromStage() {
        if (!isOnStage()) return

        horse.onControlPoint.remove(controlPointListener)
        if (horse.isDisposed()) {
            throw RuntimeException("Horse is already disposed")
        }

        getContainer().removeChild(horse)
    }

    private fun armExitTimer() {
        // For example, a draw of 12 gives 720 seconds, which becomes a 720000 ms delay.
        val seconds = RandomUtils.randomInRange(10, 15) * 60f
        val interval = seconds * 1000f

        exitTimer.setDelay(interval.toLong())
        exitTimer.reset()
        exitTimer.start()
    }

    /**
     * Cancels any earlier turn so only one turn script is tracked at a time.
     */
    private fun startLeaving() {
        exitScript?.cancel()

        val c = HorseTurnScript(horse)
        c.onFinishCallback = leaveDoneListener
        horse.runNextScript(c)
        exitScript = c
    }

    private fun refreshState() {
        walkOutIfStaged()
        updateColorTransform()
    }

    private fun walkOutIfStaged() {
        if (!shouldWalkOutOnEntry()) return
        if (!isOnStage()) return

        walkOut()
    }

    private fun updateColorTransform() {
        val ct = PixiStage.getDefault().createColorTransform()
        context2.computeColorTransform(ct, getAppliedPseudoZ(), "ground", colorTint)
        horse.setColorTransform(ct)
    }

    /**
     * The handler, sound and timer listeners exist only after onStart, hence the started guard;
     * the horse is disposed in either case.
     */
    override fun onDisposed() {
        updateCount++
        if (started) {
            pointerHandler.dispose()
            sound?.dispose()
            exitTimer.onTick.remove(exitTimerListener)
            resetPressCountTimer.onTick.remove(resetTimerListener)
        }

        horse.dispose()
    }

    override fun onUpdate(delta: TimeDelta) {
        // refreshState already updates the color, so returning here avoids doing it twice on a
        // full or time change.
        if (delta.all || delta.time) {
            refreshState()
            return
        }

        if (delta.light) {
            updateColorTransform()
        }
    }

    /**
     * Hiding pauses the animation and the sound and stops the exit timer. Showing again re-arms
     * the timer with a fresh random delay unless a bubble is running.
     */
    override fun onVisibilityChanged(isVisible: Boolean) {
        horse.setPlay(isVisible)
        sound?.setPlay(isVisible)

        if (!isVisible) {
            exitTimer.stop()
            return
        }

        if (isOnStage() && bubble == null) {
            armExitTimer()
        }
    }

    override fun onStart() {
        val audio = soundContext
        sound = HorseSound(audio, horse.getType()).apply {
            setPanFunction(object : VolumeProvider {
                override fun run(): Float {
                    // Maps screen x to a pan from -1 to 1. With a width of 800, x 200 gives 200 /
                    // 800 * 2 - 1 = -0.5.
                    return horse.getScreenX() / landscapeView.getWidth() * 2f - 1f
                }
            })
        }

        // scaleFactor affects only the drawn size; unitScale, which the edge offsets use, is
        // globalScale alone.
        horse.setScale(scaleFactor * globalScale)
        horse.unitScale = globalScale

        val w = horse.unitScale * 50f
        val h = horse.unitScale * 50f
        // A 50-unit square centered on the horse. With globalScale 2 this is Rect2(-50, -50, 100,
        // 100).
        horse.setHitRect(Rect2(-w / 2f, -h / 2f, w, h))

        // The delay given here is replaced by armExitTimer before each start.
        exitTimer = CountdownTimer(1000L, 1).apply {
            onTick.add(exitTimerListener)
        }
        resetPressCountTimer = CountdownTimer(5000L, 1).apply {
            onTick.add(resetTimerListener)
        }

        pointerHandler.add(horse, clickListener)
        horse.setInteractive(true)
    }

    /**
     * Places the horse in the half of the area it walks away from, facing across the area. With
     * left 0 and right 400, direction 1 puts x in 200..400 and direction 2 puts x in 0..200.
     */
    fun placeAtRandomSide() {
        val pointInRight = Random2.instance.nextFloat() < 0.5f

        horse.setDirection(if (pointInRight) 1 else 2)
        horse.placedInside = true

        val sx = if (pointInRight) {
            val from = area.left + (area.right - area.left) / 2f
            val to = area.right
            RandomUtils.randomFloat(from, to)
        } else {
            val from = area.left
            val to = area.left + (area.right - area.left) / 2f
            RandomUtils.randomFloat(from, to)
        }

        horse.setWorldX(sx * globalScale)
    }

    fun setColorTint(colorTint: Int) {
        this.colorTint = colorTint
    }

    fun setScaleFactor(scaleFactor: Float) {
        this.scaleFactor = scaleFactor
    }

    fun setHorseName(horseName: String) {
        this.horseName = horseName
    }

    fun walkIn() {

        // A closed left edge forces entrance 1, even when both edges are closed. Both edges open
        // picks at random, and only the left edge open gives 2.
        val entrance = if (!area.isLeftOpen) {
            1
        } else if (area.isRightOpen) {
            Direction.validate(pickEntranceSide())
        } else {
            2
        }
        if (entrance == 0) {
            Logger.warning("WalkingHorsePart.walkIn(), no entrance")
            return
        }

        // Extra walk distance into the area, from 0 to 100 units before globalScale.
        val walkDistDraw = Random2.instance.nextFloat() * 100f

        horse.setDirection(entrance)

        val stage = landscape.requireStage()

        var x: Float
        var dist: Float

        // Starts 25 units outside the stage's left edge, converted to container coordinates, but
        // never further left than 25 units outside area.left. With globalScale 1, area.left 0, the
        // stage edge at 100 and a draw of 40, x = max(-25, 75) = 75 and the target is 115.
        if (entrance == 2) {
            point.set(0f, 0f)
            stage.localToGlobal(point, point)
            getContainer().globalToLocal(point, point)

            val suggested = point.x
            x = max(
                (area.left - 25f) * globalScale,
                suggested - 25f * globalScale
            )

            dist = x + walkDistDraw * globalScale
        } else {
            // Mirror of the left case, using the stage's right edge, min() and a walk toward lower
            // x.
            point.set(stage.getWidth(), 0f)
            stage.localToGlobal(point, point)
            getContainer().globalToLocal(point, point)

            val suggested = point.x
            x = min(
                (area.right + 25f) * globalScale,
                suggested + 25f * globalScale
            )

            dist = x - walkDistDraw * globalScale
        }

        horse.setScreenX(x)
        horse.placedInside = false

        val script = SeriesScript()
        val c = HorseWalkScript(horse)
        c.setTargetX(dist)
        script.add(c)
        script.add(HorseIdleScript(horse))

        horse.runScript(script)

        armExitTimer()
    }

    /**
     * Only open edges are candidates for the exit side.
     */
    fun walkOut() {
        val entrance = if (area.isLeftOpen && area.isRightOpen) {
            pickEntranceSide()
        } else if (area.isLeftOpen) {
            1
        } else if (area.isRightOpen) {
            2
        } else {
            0
        }
        // With both sides closed there is no way out.
        if (entrance == 0) {
            Logger.warning("WalkingHorsePart.walkOut(), no entrance")
            return
        }

        val script = SeriesScript()

        val cmd1 = HorseWaitScript(horse)
        cmd1.count = 4
        script.add(cmd1)

        // walkTo
        val cmd2 = HorseWalkScript(horse)
        // Half the 50-unit body plus 1 past the edge, just beyond the threshold
        // controlPointListener checks. With unitScale 1, left 100 and globalScale 2, the target is
        // 148 and the threshold is 150, so notifyHost fires.
        val ox = 50f * horse.unitScale / 2f
        cmd2.setExitX(
            (if (entrance == 1)
                area.left - ox - 1f
            else
                area.right + ox + 1f) * globalScale
        )
        script.add(cmd2)

        horse.runNextScript(script)
    }

    /**
     * Uses exitTimer, so onStart must already have run.
     */
    override fun onAttachShallow() {
        setUpHorse()
        horse.setPlay(isPlaying())
        sound?.setPlay(isPlaying())
        sound?.start()
        armExitTimer()
    }

    /**
     * Stopping the timer keeps walkOut from firing while the part is detached.
     */
    override fun onDetachShallow() {
        exitTimer.stop()
        removeFromStage()
    }

    /**
     * Reused by walkIn as scratch space for coordinate conversion.
     */
    private val point = Point2()

    /**
     * Type 0 picks a rare sound 5% of the time, type 1 has its own set, and other types pass null.
     * The first click plays a reaction (3 repeats, 8000 ms), the second click plays only a sound,
     * and a third click or any click during a bubble starts or restarts the bubble.
     */
    private val clickListener = object : ClickHandler.Listener {
        override fun onClick(e: PointerEvent) {
            e.consumed = true

            val soundFile: String? = if (horse.getType() == 0) {
                if (Random2.instance.nextFloat() < 0.05) {
                    RandomUtils.randomElement(HorseSound.getRareSounds())
                } else {
                    RandomUtils.randomElement(HorseSound.getCommonSounds())
                }
            } else if (horse.getType() == 1) {
                RandomUtils.randomElement(HorseSound.getType1Sounds())
            } else null

            sound?.play(soundFile)

            resetPressCountTimer.reset()
            resetPressCountTimer.start()

            pressCount++
            if (pressCount > 2 || bubble != null) {
                startBubble()
                return
            }

            if (pressCount == 1) {
                val c = HorseReactionScript(horse)
                c.setRepeatCount(3)
                c.setDuration(8000L)
                c.onFinishCallback = reactionDoneListener
                horse.runNextScript(c)
            }
        }
    }

    companion object
}
