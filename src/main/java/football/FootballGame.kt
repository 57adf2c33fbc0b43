/*
 * A touch-driven football mini-game scene: the player moves a shoe around the screen, and each
 * kick of the single ball in play adds one point. doResume wires the listeners and starts a 16 ms
 * CountdownTimer whose ticks drive updateBalls. It also creates the foot, spawns the first ball
 * and reveals the UI through RevealControllers; doPause undoes this and hides them again. Ball
 * calls onBallKicked and onBallLanded to feed the score and the three-shot life count. When the
 * shots run out, endGame saves any new high score and shows Start and Share, and Start calls
 * resetGame for a new round.
 */
package football

import analytics.Analytics
import core.Clock
import device.DeviceProfile
import dialog.SettingsButton
import font.ColorFilter2
import text.FilterFactory
import game.GameScene
import config.AppConfig
import main.MainModel
import popup.ClockPopup
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.RevealController
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.SolidRect
import scene.Button2
import services.AppServices
import audio.Metrics
import timer.CountdownTimer
import app.ui.SizedDisplayObject
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GameOptions
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random

class FootballGame(view: MainModel) : GameScene(view) {
    private val background: SolidRect
    private val exitButton: Button2
    private val shareButton: Button2
    private val shareRevealController: RevealController
    private val startButton: Button2
    private val startRevealController: RevealController
    private val bottomLeftContainer: SizedDisplayObject
    private val scoreText: ColorFilter2
    private val highScoreText: ColorFilter2

    private val exitListener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            finish()
        }
    }

    private val shareListener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            // The share action is not run inside the click handler; it is queued on the Clock
            // queue and runs later.
            Clock.queue().add { shareResult() }
        }
    }

    private val startListener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            resetGame()
        }
    }

    private val motionListener = object : EventListener<RsMotionEvent?> {
        override fun onEvent(value: RsMotionEvent?) {
            // The cast throws if a null event arrives, so the listener relies on onMotion always
            // passing an event.
            val event = value as RsMotionEvent
            event.passThrough = false
            val type = event.getAction()
            // Action 0 starts a drag and action 2 continues it. Action 1 goes to a handler that
            // does nothing, and any other action code is ignored.
            when (type) {
                0 -> onTouchDown(event)
                1 -> onTouchCancel(event)
                2 -> onTouchMove(event)
            }
        }
    }
    private val revealControllers = ArrayList<RevealController>()
    private lateinit var footRevealController: RevealController
    /**
     * Chances left in the current round, starting at 3. onBallLanded decrements it and ends the
     * game at 0.
     */
    private var shotsLeft = 3
    /**
     * Clock time after which updateBalls spawns the next ball. The value -1 means no ball is
     * scheduled.
     */
    private var nextBallTime = -1L
    private var balls: Array<SpinningBall>

    private val timerListener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            val now = Clock.now()
            // Gaps over 250 ms, for example after a stall, are treated as one 16 ms frame so the
            // ball does not jump.
            var time = now - lastFrameTime
            lastFrameTime = now
            if (time > 250) {
                time = 16
            }
            if (time <= 16) {
                updateBalls(time)
                return
            }
            // long frames are split into steps of about 16 ms
            var count = (time / 16).toFloat().roundToInt()
            val stepTime = time / count
            for (i in 0..<count) {
                updateBalls(stepTime)
            }
        }
    }

    private lateinit var timer: CountdownTimer
    private var lastFrameTime = 0L

    lateinit var foot: Foot
    var scoreCounter: ScoreCounter = ScoreCounter()
    var uiScale: Float
    /**
     * Callback passed to doFinish, run by onPendingDone once the countdown in pendingCallbacks
     * reaches zero.
     */
    private var pendingCallback: (() -> Unit)? = null
    private var pendingCallbacks = -1
    private var ball: Ball? = null
    private val touchPoint = Point2()
    private var score = 0L
    private var highScore = 0L
    private var scoreBeatHigh = false
    private var gameOver = false

    init {
        val atlas = AppServices.getInstance().getAtlas()
        val uiManager = view.getStage().getUiManager()
        uiScale = uiManager.getScale()
        setInteractive(true)

        // background
        background = SolidRect()
        background.setColor(0x222222)
        background.setAlpha(0.4f)
        addChild(background)

        // exit button
        exitButton = Button2()
        exitButton.keepFocus = false
        exitButton.name = "game-button"
        exitButton.setText(AppConfig.translate("Exit"))
        exitButton.invalidateLayout()
        exitButton.onClick.add(exitListener)
        addChild(exitButton)

        // share button
        shareButton = Button2()
        shareButton.keepFocus = false
        shareButton.name = "game-button"
        shareButton.setText(AppConfig.translate("Share"))
        shareButton.invalidateLayout()
        shareButton.onClick.add(shareListener)
        // Share and Start are not added to the scene here; endGame adds them the first time a game
        // ends.
        shareRevealController = RevealController(shareButton)

        // start button
        startButton = Button2()
        startButton.keepFocus = false
        startButton.name = "game-button"
        startButton.setText(AppConfig.translate("Start"))
        startButton.onClick.add(startListener)
        startRevealController = RevealController(startButton)

        // score container
        bottomLeftContainer = SizedDisplayObject()
        bottomLeftContainer.name = "bottomLeft"
        val style = uiManager.getSkin().getFontStyle()
        val scoreField = FilterFactory.createFontViewForStyle(style)
        scoreField.setInteractive(false)
        scoreField.setText("0")
        scoreField.name = "score"
        scoreField.alignment = 0
        scoreField.setMultColor(0xffffff)
        scoreText = scoreField
        bottomLeftContainer.addChild(scoreText)

        // chances, balls
        var ballX = 0f
        var ballGap = 8 * uiScale
        val balls: MutableList<SpinningBall> = ArrayList<SpinningBall>()
        var ballHeight = 0f
        for (i in 0..2) {
            val spinningBall = SpinningBall()
            val ballView = Bitmap2(atlas.findSubTexture("soccer-ball"))
            // The pivot is set in the bitmap's unscaled units, so the current scale is divided out
            // before the 0.4 scale is applied.
            ballView.pivotX = ballView.width / 2 / ballView.scale
            ballView.pivotY = ballView.height / 2 / ballView.scale
            ballView.scale = 0.4f
            val width = ballView.width
            ballHeight = ballView.height
            balls.add(spinningBall)
            ballView.x = ballX + width / 2
            // Icons sit one gap below the score text, centred vertically on their own height.
            ballView.y = scoreText.height + ballHeight / 2 + ballGap
            ballX += width + ballGap
            ballView.rotation = (Random.nextFloat() * 2 * PI).toFloat()
            bottomLeftContainer.addChild(ballView)
            spinningBall.view = ballView
            spinningBall.speed = 0.001f + Random.nextFloat() * 0.0005f
        }
        this.balls = balls.toTypedArray()
        // The container is 150 * uiScale wide. Its height covers the score text, a gap, the icon
        // row and a bottom gap, so doLayout can anchor it to the bottom edge.
        bottomLeftContainer.setSize(150 * uiScale, scoreText.height + ballGap + ballHeight + ballGap)
        // With shotsLeft at 3, two icons are shown, because the ball in play counts as one chance.
        updateBallVisibility()
        addChild(bottomLeftContainer)

        // high score text
        highScoreText = FilterFactory.createFontViewForStyle(style)
        highScoreText.setInteractive(false)
        highScoreText.setText("")
        highScoreText.name = "score"
        highScoreText.alignment = 0
        highScoreText.setMultColor(0xffffff)
        highScoreText.scale = 0.6f
        addChild(highScoreText)
    }

    /**
     * Mirrors doResume: it removes the click and motion listeners, stops the timer and plays every
     * reveal controller in state 2, the opposite of the state 1 used to reveal. isPaused then
     * makes doFinish wait for these animations.
     */
    override fun doPause() {
        exitButton.onClick.remove(exitListener)
        shareButton.onClick.remove(shareListener)
        startButton.onClick.remove(startListener)
        if (DeviceProfile.isFullscreenSupported()) {
            // Leaving fullscreen is deferred to the Clock queue, so the scene may already be
            // disposed when it runs; it is checked first.
            Clock.queue().add {
                if (!this.isDisposed) {
                    view.getHost().exitFullscreen()
                }
            }
        }
        // timer is lateinit and is only created in doResume, so pausing before any resume would
        // throw.
        timer.stop()
        timer.onTick.remove(timerListener)
        isPaused = true
        for (rc in revealControllers) {
            rc.setState(2)
            rc.start()
        }
        onMotion.remove(motionListener)
        // The ball in play is not in revealControllers, so it gets its own controller to animate
        // out.
        val ball = ball
        if (ball != null) {
            val rc = RevealController(ball.view)
            rc.setContainer(this)
            rc.setState(2)
            rc.start()
        }
    }

    override fun doResume() {
        val extra = HashMap<String, String?>()
        extra["action"] = "start"
        Analytics.logEvent("game_football", extra)
        // Entering fullscreen is queued, and it is skipped if the scene is disposed or the view is
        // already fullscreen by then.
        if (DeviceProfile.isFullscreenSupported()) {
            Clock.queue().add {
                if (!this.isDisposed && !view.isFullscreen()) {
                    view.getHost().enterFullscreen()
                }
            }
        }
        val scale = view.getStage().getUiManager().getScale()
        val atlas = AppServices.getInstance().getAtlas()
        val popup = createPopup()
        popup.setZoom(3f)
        popup.setDuration(5000)
        // The opening popup shows the 100-point goal that onBallKicked checks for.
        popup.getTextField().setText(AppConfig.format("Score {0} points", "100"))
        popup.start()
        background.setAlpha(0.4f)
        onMotion.add(motionListener)
        // A fresh timer is made on each resume. lastFrameTime is reset so the first tick does not
        // count the paused time as one long frame.
        timer = CountdownTimer(16)
        lastFrameTime = Clock.now()
        timer.onTick.add(timerListener)
        timer.start()
        val foot = Bitmap2(atlas.findSubTexture("soccer-shoe"))
        foot.setInteractive(false)
        addChild(foot)
        // foot must exist before validate below, because doLayout reads foot.view.
        this.foot = Foot(this, foot)
        this.foot.pivotOffset = 15 * scale
        foot.pivotX = foot.width / 2 / foot.scale
        foot.pivotY = this.foot.pivotOffset
        footRevealController = RevealController(this.foot.view)
        // The stored high score is read here, so both beating it in onBallKicked and saving it in
        // endGame compare against the persisted value.
        highScore = GameOptions.Football.getHighScore()
        updateScoreText()
        // Layout runs before spawnBall because spawnBall positions the ball from the scene width.
        invalidate()
        validate()
        spawnBall()
        revealControllers.add(RevealController(this.exitButton))
        revealControllers.add(RevealController(this.bottomLeftContainer))
        revealControllers.add(RevealController(this.highScoreText))
        revealControllers.add(footRevealController)
        revealControllers.add(this.startRevealController)
        revealControllers.add(this.shareRevealController)
        var i = 0
        val n = revealControllers.size
        while (i < n) {
            val rc = revealControllers.get(i)
            rc.setContainer(this)
            // State 1 plays each controller as a reveal, the counterpart of state 2 used in
            // doPause and in the game-over steps.
            rc.setState(1)
            rc.start()
            i++
        }
    }

    /**
     * When the scene is not paused, the callback runs at once. Otherwise the callback waits until
     * every reveal controller has finished: controllers that are already stopped count down at
     * once, and running ones count down once, when they finish.
     */
    override fun doFinish(callback: () -> Unit) {
        if (!isPaused) {
            callback.invoke()
            return
        }
        pendingCallback = callback
        pendingCallbacks = revealControllers.size
        for (i in 0..<pendingCallbacks) {
            val rc = revealControllers[i]
            if (!rc.isRunning()) {
                onPendingDone()
            } else {
                rc.onFinish.addOnce(object : EventListener<Any?> {
                    override fun onEvent(value: Any?) {
                        onPendingDone()
                    }
                })
            }
        }
    }

    /**
     * The landed ball is removed from the scene. After game over, landings only clear the ball and
     * cost no chance.
     */
    fun onBallLanded(ball: Ball) {
        val ball = this.ball
        if (ball != null) {
            ball.land()
            removeChild(ball.view)
            this.ball = null
        }
        if (gameOver) return
        shotsLeft -= 1
        updateBallVisibility()
        val soundName: String
        val volume: Float
        if (shotsLeft > 0) {
            // Random.nextFloat() * 2 truncates to 0 or 1, picking one of two gasp sounds. The last
            // landing instead plays a louder ouch.
            val index = (Random.nextFloat() * 2).toInt()
            soundName = "man_gasp-0" + (index + 1)
            volume = 1f
        } else {
            soundName = "bus_ouch"
            volume = 10f
        }
        playSound(soundName, volume, 0f)
        if (shotsLeft > 0) {
            // The next ball is not spawned here; updateBalls spawns it once this time, 1000 ms
            // from now, has passed.
            nextBallTime = Clock.now() + 1000
        } else {
            endGame()
        }
    }

    fun onBallKicked() {
        score++
        var popupText: String? = null
        // Reaching exactly 100 shows the win popup. Otherwise, the first time in the session that
        // a non-zero high score is passed shows a High Score popup.
        if (score == 100L) {
            popupText = AppConfig.translate("You won!")
            val extra = HashMap<String, String?>()
            extra["action"] = "prize_score"
            Analytics.logEvent("game_football", extra)
        } else if (score > highScore && highScore != 0L && !scoreBeatHigh) {
            scoreBeatHigh = true
            popupText = AppConfig.translate("High Score")
        }
        updateScoreText()
        // Every tenth kick raises the ScoreCounter level and applies its ball speed to the current
        // ball, which must exist or this throws. With no other popup text, the score itself is
        // shown, for example "20".
        if (score % 10 == 0L) {
            if (popupText == null) popupText = "" + score
            scoreCounter.level = scoreCounter.level + 1
            val ball = ball ?: throw IllegalStateException("Required value was null.")
            ball.setSpeed(scoreCounter.ballSpeed)
        }
        if (popupText != null) {
            val popup = createPopup()
            popup.setZoom(5f)
            popup.getTextField().setText(popupText)
            popup.start()
            playSound("bus_applause", 10f, 0f)
        }
    }

    /**
     * Skipped when there is no event player. Volume is volumeFactor * getVolume() * 0.02, so a
     * factor of 10 with a volume of 5 gives 1.0.
     */
    fun playSound(name: String, volumeFactor: Float, xPos: Float) {
        val eventPlayer = view.getAudio().getSoundManager().getEventPlayer() ?: return
        // Maps an x position across the scene width onto -1..1: 0 gives -1, width / 2 gives 0 and
        // width gives 1. NaN gives 0.
        val landing = if (!xPos.isNaN()) xPos / width * 2 - 1 else 0f
        val volume: Float = volumeFactor * (Metrics.getVolume() * 0.02f)
        eventPlayer.play("yolib/" + name, volume, landing, 0)
    }

    /**
     * Exit and Share sit in the top corners below the screen's top inset, rounded to whole pixels.
     * Share is laid out first so its current width is used when it is right-aligned.
     */
    override fun doLayout() {
        background.setSize(width, height)

        val topInset: Int = view.getScreen().getTopInset()
        val m = 8
        exitButton.y = (topInset + m * uiScale).roundToInt().toFloat()
        exitButton.x = (m * uiScale).roundToInt().toFloat()
        shareButton.invalidateLayout()
        shareButton.y = (topInset + m * uiScale).roundToInt().toFloat()
        shareButton.x = (width - shareButton.width - m * uiScale).roundToInt().toFloat()
        startButton.y = height - startButton.height - 40 * uiScale
        startButton.x = width / 2 - startButton.width / 2
        // The score container is anchored to the bottom-left. The high score text is centred at
        // the bottom through a bottom-centre pivot.
        bottomLeftContainer.y = height - bottomLeftContainer.height
        bottomLeftContainer.x = 10 * uiScale

        val highScoreMargin = 4 * uiScale
        highScoreText.x = width / 2
        highScoreText.y = height - highScoreMargin
        highScoreText.pivotX = highScoreText.width / 2
        highScoreText.pivotY = highScoreText.height

        // foot is lateinit and is only created in doResume, so a layout pass before the first
        // resume would throw.
        foot.moveTo(width / 2, height - foot.view.height)
    }

    private fun createPopup(): ClockPopup {
        val skin = view.getStage().getUiManager().getSkin()
        val popup = ClockPopup(skin, this)
        popup.setCenterX(width.toFloat() / 2)
        popup.setCenterY(height.toFloat() / 2)
        return popup
    }

    private fun endGame() {
        gameOver = true
        val extra = HashMap<String, String?>()
        // The level reached is logged and then reset to 1 for the next round.
        extra["level"] = "" + scoreCounter.level
        Analytics.logEvent("game_football_lost", extra)
        scoreCounter.level = 1

        // The prize needs a new high score and a final score above 100. It is granted only once,
        // through the stored prize flag. The high score is saved on the main thread, where the options are.
        if (score > highScore) {
            // highScore is updated here at once, before the queued save runs on the main queue.
            highScore = score
            Clock.mainQueue().add {
                GameOptions.Football.setHighScore(highScore)
                if (score > 100) {
                    if (YoModel.licenseManager.isFree() && YoModel.isAdsAvailable()
                        && !GameOptions.Football.isPrizeGranted()) {
                        GameOptions.Football.setPrizeGranted(true)
                        YoModel.licenseManager.resetTrialStart()
                        showWinDialog()
                    }
                }
            }
        }

        val popup = createPopup()
        popup.setDuration(2000)
        popup.getTextField().setText(AppConfig.translate("Game Over"))
        popup.start()

        highScoreText.setText(AppConfig.translate("High Score") + " " + highScore)

        // Hidden when there is no high score yet. When shown, the text has just changed width, so
        // it is re-centred with the same rules as doLayout.
        highScoreText.isVisible = (highScore != 0L)
        if (highScoreText.isVisible) {
            val highScoreMargin = 4 * uiScale
            highScoreText.x = width / 2
            highScoreText.y = height - highScoreMargin
            highScoreText.pivotX = highScoreText.width / 2
            highScoreText.pivotY = highScoreText.height
        }
        // An inactive foot makes moveFootTo ignore touches until resetGame reactivates it.
        foot.setActive(false)
        footRevealController.setState(2)
        footRevealController.start()
        val startButton = startButton
        // Start and Share are added only when they have no parent, so ending later games does not
        // add them twice.
        if (startButton.parent == null) {
            addChild(startButton)
        }
        startButton.invalidateLayout()
        val shareButton = shareButton
        if (shareButton.parent == null) {
            addChild(shareButton)
        }
        shareButton.invalidateLayout()

        // Layout runs before the reveal so the buttons start animating from their final positions.
        invalidate()
        validate()

        startRevealController.setState(1)
        startRevealController.start()
        shareRevealController.setState(1)
        shareRevealController.start()
    }

    private fun onPendingDone() {
        // Each finished reveal controller counts down once. The callback must have been set by
        // doFinish, or this throws.
        pendingCallbacks--
        if (pendingCallbacks <= 0) {
            pendingCallback ?: throw IllegalStateException("Required value was null.")
            pendingCallback!!.invoke()
        }
    }

    private fun onTouchDown(event: RsMotionEvent) {
        // Marking the touch-down event consumed, together with passThrough = false in the
        // listener, keeps the drag within this scene.
        event.consumed = true
        moveFootTo(event)
    }


    private fun onTouchCancel(event: RsMotionEvent) {
    }


    private fun onTouchMove(event: RsMotionEvent) {
        moveFootTo(event)
    }

    private fun moveFootTo(event: RsMotionEvent) {
        touchPoint.x = event.getX()
        touchPoint.y = event.getY()
        // touchPoint is reused and converted in place from stage to scene coordinates.
        this.globalToLocal(touchPoint, touchPoint)
        if (foot.isActive()) {
            // The foot is drawn up and to the left of the finger by fractions of the device touch
            // offset.
            var x: Float = touchPoint.x - DeviceProfile.getTouchOffset() * 0.1f
            var y: Float = touchPoint.y - DeviceProfile.getTouchOffset() * 0.4f
            // The foot stays inside the scene, keeping a quarter of its own width from each side.
            // For example, a 400 px scene with an 80 px foot limits x to 20..380. y ranges from 0
            // to the height less a quarter of the foot's height.
            x = min(max(x, foot.view.width * 0.25f), width - foot.view.width * 0.25f)
            y = min(max(y, 0f), height - foot.view.height * 0.25f)
            foot.moveTo(x, y)
            val ball = ball
            // A kick is requested only while a ball is in play and the foot's vertical velocity is
            // below 0.5.
            if (ball != null && foot.velocity.y < 0.5) {
                ball.kick()
            }
        }
    }

    private fun shareResult() {
        // The shared message includes the saved high score, the translated app name and a download
        // link.
        val message = "\u26bd ${AppConfig.translate("Football")}, ${AppConfig.translate("High Score")}: $highScore, #${AppConfig.translate("YoWindow Weather")} ${StoreUtil.getShortDownloadFreeUrl()}"
        if (!DeviceProfile.isShareDisabled()) {
            view.getHost().share(AppConfig.translate("YoWindow Weather"), message)
        }
    }

    private fun spawnBall() {
        val atlas = AppServices.getInstance().getAtlas()
        // Each ball gets a fresh bitmap centred on its pivot. Its radius and hit radius are both
        // half its width.
        val ballView = Bitmap2(atlas.findSubTexture("soccer-ball"))
        ballView.pivotX = ballView.width / 2 / ballView.scale
        ballView.pivotY = ballView.height / 2 / ballView.scale
        val ball = Ball(this, ballView)
        ballView.setInteractive(false)
        ball.setRadius(ballView.width / 2)
        ball.setHitRadius(ball.getRadius())
        // The ball starts at the top edge, 1% of the width left or right of centre at random. For
        // example, a 400 px scene gives x = 196 or 204.
        val dx = width * 0.01f
        val x = width / 2 + (if (Random.nextFloat() < 0.5f) -dx else dx)
        ball.setX(x)
        ball.setY(0f)
        addChild(ball.view)
        ball.setSpeed(scoreCounter.ballSpeed)
        this.ball = ball
    }

    /**
     * Starts a new round. It clears the score and game-over flag, restores three chances, hides
     * the high score, Start and Share, and reactivates the foot at bottom centre. The first ball
     * is scheduled 1000 ms ahead through nextBallTime.
     */
    private fun resetGame() {
        gameOver = false
        score = 0
        updateScoreText()
        val popup = createPopup()
        popup.getTextField().setText(AppConfig.translate("Start"))
        popup.start()
        shotsLeft = 3
        updateBallVisibility()
        highScoreText.isVisible = false
        startRevealController.setState(2)
        startRevealController.start()
        shareRevealController.setState(2)
        shareRevealController.start()
        this.foot.moveTo(width / 2, height - foot.view.height)
        foot.setActive(true)
        footRevealController.setState(1)
        footRevealController.start()
        nextBallTime = Clock.now() + 1000
    }

    private fun updateBalls(frameTime: Long) {
        val ball = ball
        ball?.tick(frameTime)

        val nextBallTime = nextBallTime
        // nextBallTime is cleared before spawning so a passed schedule spawns exactly one ball.
        if (nextBallTime != -1L && nextBallTime < Clock.now()) {
            this.nextBallTime = -1
            spawnBall()
        }

        for (i in 0..<balls.size) {
            val ball = balls.get(i)
            if (ball.view.isVisible) {
                val viewRotation = ball.view.rotation
                // Only visible chance icons spin, each turning by frameTime * its own speed.
                ball.view.rotation = viewRotation + frameTime * ball.speed
            }
        }
    }

    private fun updateBallVisibility() {
        // the ball in play is not shown among the remaining chances
        for (i in 0..2) {
            val ballView = balls.get(i).view
            // Icon i shows while i < shotsLeft - 1. For example, 3 shots show icons 0 and 1, and 1
            // shot shows none.
            ballView.isVisible = i < shotsLeft - 1
        }
    }

    private fun updateScoreText() {
        scoreText.setText("" + score)
    }

    /**
     * Shown from endGame only after the prize flag is set. The reward line is added only while the
     * licence is still free and ads are available.
     */
    private fun showWinDialog() {
        val dialog = view.getHost().createDialog()
        dialog.setTitle(AppConfig.translate("Football"))
        var message = """
            ${AppConfig.translate("You won!")}
            
            """.trimIndent()
        dialog.setSummary(message)
        if (YoModel.licenseManager.isFree() &&
            YoModel.isAdsAvailable()) {
            dialog.setSummary(dialog.getSummary().toString() + "\n" + AppConfig.translate("Your reward") + " - " + AppConfig.format("No advertising for {0} days", "7"))
        }
        dialog.addButton(SettingsButton(AppConfig.translate("OK")))
        dialog.show()
    }

    companion object {
    }
}
