/*
 * Runs an ambient scene on a landscape. While it is showing, a timer waits a random interval, then
 * one of three reusable scripts plays, and when that script finishes the timer is armed again. The
 * drifter, person and cat scripts are created lazily and share scheduleListener, while the timer
 * uses pickListener. current holds whatever was started last, and onHide cancels it. A touch plays
 * the sound of the current person or cat, panned by its on-screen x.
 */
package app.scene2

import util.FloatRange
import landscape.VillageLandscape2
import doors.WindowLabelAction
import random.Random2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2
import sampling.RandomUtils
import script.Timer
import script.YachtMover
import audio.Metrics

class WelriVex(window: WindowLabelAction) : VillageLandscape2(window) {
    /**
     * Holds the last started script or timer; it is null before the first schedule and after
     * onHide.
     */
    private var current: YachtMover? = null
    private var timer: Timer? = null
    private var drifter: Drifter? = null
    private var personReaction: PersonReaction? = null
    private var catWalk: CatWalk? = null

    private val tmpPoint = Point2()
    init {
        window.register(this)
        isEnabled = false
    }

    private val scheduleListener = EventListener<YachtMover.ScriptEvent> { eventObj ->
        val e = eventObj as YachtMover.ScriptEvent
        // Ignores scripts ended by cancel, which in this class happens only in onHide, so hiding
        // stops the cycle.
        if (e.script.isCancelled) return@EventListener
        scheduleNextEvent()
    }

    private val spawnDrifterTask = Runnable {
        val view = hostWindow().view()
        val sun = view.stage()
        val lightFactor = sun.vectorScale()
        val scale = 225 / view.density()
        var drifter = this.drifter
        if (drifter == null) {
            val stage = view.ticker()
            drifter = Drifter(this).apply {
                setTicker(stage)
                onFinishSignal.add(scheduleListener)
            }
            this.drifter = drifter
        }
        drifter.setPlay(isShowing())
        // When height is below minHeight the shortfall is added, so height + y never falls below
        // minHeight plus the base offset.
        var y = 2 * scale * lightFactor
        val minHeight = 24 * scale * lightFactor
        if (height < minHeight) {
            y += minHeight - height
        }
        var soundName = profileNames[(profileNames.size.toFloat() * Random2.nextDouble()).toInt()]
        val moment = sun.context().momentDay()
        var isSkeleton = false
        // On a notable date the sprite becomes a skeleton raised by up to one head height, and it
        // is flipped half the time.
        if (moment.isNotableDate(1)) {
            soundName = skeletonNames[(skeletonNames.size * Random2.nextDouble()).toInt()]
            val headHeight = 10 * scale
            y -= (headHeight * Random2.nextDouble() * lightFactor).toFloat()
            isSkeleton = Random2.nextDouble() < 0.5f
        }
        val mc = view.createSprite(soundName).apply {
            name = soundName
            scaleX = scale
            scaleY = scale
            if (isSkeleton) {
                scaleX = -scaleX
            }
            this.y = this@WelriVex.height + y
        }
        drifter.mc = mc
        // Base speed is 10 times lightFactor, or 40 times lightFactor when a draw is below 0.05. A
        // coin flip mirrors the sprite and negates speed, which makes Drifter start from its right
        // bound. The final multiply applies scale.
        val speed = RandomUtils.interpolate(10f, 10f) * lightFactor
        drifter.speed = speed
        if (Random2.nextDouble() < 0.05) {
            drifter.speed = RandomUtils.interpolate(40f, 40f) * lightFactor
        }
        drifter.startX = 0f
        drifter.baseX = width
        if (Random2.nextDouble() > 0.5f) {
            mc.scaleX = -mc.scaleX
            drifter.speed = -drifter.speed
        }
        drifter.speed = drifter.speed * scale
        current = drifter
        drifter.start()
    }

    private val spawnPersonTask = Runnable {
        val view = hostWindow().view()
        val sun = view.stage()
        val lightFactor = sun.vectorScale()
        val scale = 225 / view.density()
        val stage = hostWindow().controller.mainView().ticker()
        var personReaction = this.personReaction
        if (personReaction == null) {
            personReaction = PersonReaction(this).apply {
                setTicker(stage)
                onFinishSignal.add(scheduleListener)
            }
            this.personReaction = personReaction
        }
        personReaction.setPlay(isShowing())
        var soundName = frontNames[(frontNames.size.toFloat() * Random2.nextDouble()).toInt()]
        // Gender comes from the front sprite name: names starting with Woman give 2 and the rest
        // give 1. It is set before any skeleton swap.
        personReaction.gender = if (soundName.indexOf("Woman") == 0) 2 else 1
        var y = scale * lightFactor
        val minHeight = 24 * scale * lightFactor
        if (height < minHeight) {
            y += minHeight - height
        }
        var isSkeleton = false
        val moment = hostWindow().controller.mainView().context().momentDay()
        personReaction.mirrored = false
        if (moment.isNotableDate(1)) {
            soundName = skeletonNames[(skeletonNames.size * Random2.nextDouble()).toInt()]
            isSkeleton = Random2.nextDouble() < 0.5f
            // Skeleton flipping goes through the mirrored flag, because PersonReaction rewrites
            // scaleX on every frame.
            personReaction.mirrored = isSkeleton
        }
        val mc = view.createSprite(soundName)
        personReaction.scale = scale
        personReaction.mc = mc
        personReaction.setLeftEdge(0f)
        personReaction.setRightEdge(width)
        y += height
        personReaction.groundY = y
        personReaction.setStartY(personReaction.groundY)
        current = personReaction
        personReaction.start()
    }

    private val spawnCatTask = Runnable {
        val view = hostWindow().view()
        val stage = hostWindow().controller.mainView().ticker()
        val scale = 225 / view.density()
        var catWalk = this.catWalk
        if (catWalk == null) {
            catWalk = CatWalk(this).apply {
                setTicker(stage)
                onFinishSignal.add(scheduleListener)
            }
            this.catWalk = catWalk
        }
        catWalk.setPlay(isShowing())
        val mc = hostWindow().view().createSprite("CatShadow")
        mc.scaleX = scale
        mc.scaleY = scale
        if (Random2.nextDouble() > 0.5f) {
            mc.scaleX = -mc.scaleX
        }
        catWalk.mc = mc
        catWalk.StartX = 0f
        catWalk.endX = width
        // The cat starts one sprite height below the area bottom and rises to height, so it moves
        // by exactly its own height.
        catWalk.StartY = height + DisplayUtil.getHeight2(mc)
        catWalk.targetY = height
        current = catWalk
        catWalk.start()
    }

    private val pickListener = EventListener<YachtMover.ScriptEvent> { eventObj ->
        val e = eventObj as YachtMover.ScriptEvent
        if (e.script.isCancelled) return@EventListener
        runRandomAction()
    }

    /**
     * Plays the sound of the current person or cat. It returns early for async calls, when there
     * is no script or sound manager, or when the current script has no sound.
     */
    private fun showSpeechBubble(isAsync: Boolean) {
        val script = current ?: return
        val view = hostWindow().controller.mainView()
        val sun = view.stage()
        val soundManager = sun.context().soundManager()
        if (soundManager == null) return
        val soundName = if (isAsync) null else if (script === personReaction) (script as PersonReaction).SoundName else if (script === catWalk) (script as CatWalk).SoundName else null
        if (soundName == null) return
        val p = tmpPoint
        // The sprite x is taken in this container's space, converted to global and then into
        // basePan's space.
        p.x = (if (script === personReaction) (script as PersonReaction).mc?.x else (script as CatWalk).mc?.x) ?: 0f
        val globalPoint = localToGlobal(p)
        val x = sun.basePan.globalToLocal(globalPoint).x
        // Stereo pan from -1 (left edge) to 1 (right edge)
        val panDir = ((x / sun.viewWidth) * 2 - 1)
        val size = Metrics.volume() * 0.05f
        soundManager.play("yolib/" + soundName, size, panDir, 0)
    }

    /**
     * Arms the timer for the gap before the next action. The Timer is built once, and its finish
     * runs runRandomAction through pickListener. A notable date uses a separate interval range.
     */
    private fun scheduleNextEvent() {
        val sun = hostWindow().view().context()
        var timer = this.timer
        if (timer == null) {
            val stage = hostWindow().controller.mainView().ticker()
            timer = Timer(1000)
            timer.setTicker(stage)
            timer.onFinishSignal.add(pickListener)
            this.timer = timer
        }
        timer.setPlay(isShowing())
        var interval = RandomUtils.sampleRange(normalIntervalRange).toLong()
        if (sun.momentDay().isNotableDate(1)) {
            interval = RandomUtils.sampleRange(notableIntervalRange).toLong()
        }
        timer.setDelay(interval)
        current = timer
        timer.start()
    }

    // 80% walker, 10% person, 10% cat
    private fun runRandomAction() {
        var r = Random2.nextDouble()
        var action = if (r < 0.8) spawnDrifterTask else if (r < 0.9) spawnPersonTask else spawnCatTask
        action.run()
    }

    override fun onShow() {
        // Starts the cycle only when nothing is already running, so repeated show calls do not
        // stack timers.
        if (!isShowing()) return
        if (current == null) {
            scheduleNextEvent()
        }
    }

    override fun onHide() {
        // The timer is detached from pickListener and dropped so that a leftover finish cannot
        // pick an action. The next scheduleNextEvent builds a new timer.
        if (timer != null) {
            timer?.onFinishSignal?.remove(pickListener)
            timer = null
        }
        val script = current ?: return
        // Only a running script is cancelled. current is cleared in any case so that onShow or
        // onActiveChanged can restart the cycle.
        if (script.isRunning) {
            script.cancel()
        }
        current = null
    }

    override fun onTouch(isAsync: Boolean): Boolean {
        showSpeechBubble(isAsync)
        return false
    }

    override fun onActiveChanged(value: Boolean) {
        // Becoming active restarts the cycle when idle. The current script, including a
        // just-started timer, is then paused or resumed with value.
        if (value && current == null) {
            scheduleNextEvent()
        }
        current?.setPlay(value)
    }

    companion object {
        private val normalIntervalRange = FloatRange(500f, 40000f)
        private val notableIntervalRange = FloatRange(500f, 0f)
        private val profileNames = arrayOf(
            "ManThinProfile",
            "ManThickProfile",
            "WomanOnionProfile",
            "WomanShortHairProfile"
        )
        private val frontNames = arrayOf(
            "ManThinFront",
            "ManThickFront",
            "WomanOnionFront",
            "WomanShortHairFront"
        )
        private val skeletonNames = arrayOf("Skeleton")
    }
}
