/*
 * Lets the user drag a bubble thumb up and down to set a landscape's horizon level, with a
 * translucent band drawn from the chosen level to the bottom of the landscape. showContent hides
 * the regular chrome and saves, then turns off, the snow mask and scale correction. It stacks the
 * band, the hint label and the thumb above the glass overlay, and seeds the level from the view
 * manifest. Each drag step goes from moveThumbTo into setHorizonLevel, which clamps the value,
 * lays out again and writes it, divided by the global scale, into both the shown and the main
 * manifest. Lifting or cancelling the touch shows the label again and saves the landscape, and
 * hideContent undoes what showContent changed.
 */
package app.landscape.crop

import config.AppConfig
import core.Clock
import core.Logger
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.SolidRect
import scene.Button2
import services.AppServices
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.landscape.SaveLandscapeToFolderTask
import kotlin.math.min

class HorizonLevelScreen : TitledScreen(AppConfig.localize("Horizon Level")) {
    /**
     * Allowed range of horizonLevel, in globalRoot local pixels; showContent resets it to 0 up to
     * the view height.
     */
    private var minLevel = 0
    private var maxLevel = 100

    /**
     * Screen point of the primary pointer during a drag, null when no drag is in progress.
     */
    private var lastDragPoint: Point2? = null

    /**
     * Scratch point reused by moveThumbTo and layoutContent, so no point is allocated on each
     * event.
     */
    private val tmpPoint = Point2()
    private lateinit var thumb: Bitmap2

    /**
     * Current level as a y in globalRoot local space, kept within minLevel..maxLevel by
     * setHorizonLevel.
     */
    private var horizonLevel: Int = 0
    private val horizonLine by lazy { SolidRect() }

    /**
     * Snow mask and scale correction settings as they were before showContent turned them off;
     * hideContent puts them back.
     */
    private var savedContextFlag = false
    private var savedDeltaFlag = false

    private val messageLabel by lazy {
        Button2().apply {
            name = "message-label"
            initialize()
            ensureLabel().text = AppConfig.localize("Set horizon level")
        }
    }

    private val globalRoot: DisplayContainer
        get() = landscape.settings.globalRoot

    /**
     * The save is queued on the main queue, behind work already posted there, such as the manifest
     * update that setHorizonLevel queues.
     */
    private fun saveLandscape() {
        Clock.mainQueue().add { SaveLandscapeToFolderTask(host.getLandscapeId()).start() }
    }

    /**
     * A cancelled touch ends the drag exactly like a lift, so the level reached is kept and saved.
     */
    private fun onMotionCancel(event: RsMotionEvent) {
        onMotionUp(event)
    }

    private fun onMotionDown(event: RsMotionEvent) {
        val point = Point2(event.x, event.y)
        dragStart = point
        if (event.isPrimary()) {
            lastDragPoint = point
            moveThumbTo(point)
        }

    }

    /**
     * Clearing lastDragPoint before relayout sends the thumb back to the horizontal centre of the
     * screen.
     */
    private fun onMotionUp(event: RsMotionEvent) {
        lastDragPoint = null
        messageLabel.visible = true
        relayout()
        saveLandscape()
    }

    private fun onMotionMove(event: RsMotionEvent) {
        if (event.isPrimary()) {
            val point = Point2(event.x, event.y)
            lastDragPoint = point
            moveThumbTo(point)
        }
    }

    /**
     * Converts the screen point into globalRoot's local space and uses only its y, because the
     * level is a row of the view; the hint label stays hidden while the thumb moves.
     */
    private fun moveThumbTo(screenTarget: Point2) {
        tmpPoint.copyFrom(screenTarget)
        globalRoot.globalToLocal(tmpPoint, tmpPoint)
        setHorizonLevel(tmpPoint.y.toInt())
        messageLabel.visible = false

    }

    /**
     * Clamps the level, lays out again and stores it in landscape units: with globalScale 2, level
     * 600 is stored as 300, and showContent multiplies it back by 2. The open landscape's manifest
     * changes at once; the main info's manifest is changed, flagged in a delta and applied later
     * on the main queue.
     */
    fun setHorizonLevel(level: Int) {
        if (horizonLevel == level) return
        horizonLevel = level
        if (level < minLevel) {
            horizonLevel = minLevel
        }
        if (level > maxLevel) {
            horizonLevel = maxLevel
        }
        relayout()

        val landscapeY = horizonLevel / landscape.requireModel().globalScale
        val info = landscape.requireInfo()
        // the landscape shown reads its own copy of the info, which takes the level at once
        info.manifest.modifySealed { info.manifest.defaultView.horizonLevel = landscapeY.toInt() }
        val landscapeInfo = info.mainInfo
        val manifest = landscapeInfo.manifest

        Clock.mainQueue().add {
            manifest.modifySealed { manifest.defaultView.horizonLevel = landscapeY.toInt() }
            landscapeInfo.requestDelta().setManifest(true)
            landscapeInfo.apply()
        }

    }

    private var dragStart: Point2? = null

    /**
     * Routes the thumb's motion events. Down and up are marked consumed; move and cancel are not.
     */
    private val motionListener = object : EventListener<RsMotionEvent> {
        override fun onEvent(value: RsMotionEvent?) {
            val event = value as RsMotionEvent
            when {
                // 3 is the cancel action
                event.action == 3 -> {
                    onMotionCancel(event)
                }

                event.isDown() -> {
                    event.consumed = true
                    onMotionDown(event)
                }

                event.isMove() -> {
                    onMotionMove(event)
                }

                event.isUp() -> {
                    event.consumed = true
                    onMotionUp(event)
                }
            }
        }
    }

    /**
     * Reverses showContent: chrome, interactivity, the sound toggle, the saved flags, then the
     * overlay children and the motion listener. Needs showContent to have run first, since thumb
     * is only set there.
     */
    override fun hideContent() {
        screen.defaultTopBar.visible = true
        landscapeInfo.interactive = true
        landscape.soundSettings.panel.toggle.setToggleEnabled(true)
        landscape.context.setSnowMask(savedContextFlag)
        landscape.requireModel().setAllowScaleCorrection(savedDeltaFlag)

        screen.setGlassVisible(false)
        screen.removeChild(horizonLine)
        thumb.onMotion.remove(motionListener)
        screen.removeChild(thumb)
        screen.removeChild(messageLabel)
    }

    override fun showContent() {
        super.showContent()
        screen.defaultTopBar.visible = false
        landscapeInfo.interactive = false
        landscape.soundSettings.panel.toggle.setToggleEnabled(false)
        savedContextFlag = landscape.context.getSnowMask()
        landscape.context.setSnowMask(false)


        val landscapeModel = landscape.requireModel()
        savedDeltaFlag = landscapeModel.getAllowScaleCorrection()
        landscapeModel.setAllowScaleCorrection(false)

        screen.setGlassVisible(true, 2)
        // Index of the glass overlay once it is shown; the band, label and thumb go at the next
        // three indices, so the thumb draws on top.
        val glassIndex = screen.children.indexOf(sceneContainer)

        horizonLine.color = 0x73D569
        horizonLine.alpha = 0.5f
        screen.addChildAt(horizonLine, glassIndex + 1)

        thumb = AppServices.get().uiAtlas.createBitmap("horizon_bubble")
        // Pivot at the texture's centre, so the x and y set in layoutContent centre the bubble on
        // the line.
        thumb.pivotX = thumb.texture!!.frame.width.toFloat() / 2
        thumb.pivotY = thumb.texture!!.frame.height.toFloat() / 2
        thumb.interactive = true
        thumb.onMotion.add(motionListener)

        screen.addChildAt(messageLabel, glassIndex + 2)
        screen.addChildAt(thumb, glassIndex + 3)

        minLevel = 0
        maxLevel = landscapeModel.viewHeight

        var level = (landscapeModel.viewInfo.manifest.horizonLevel * landscapeModel.globalScale).toInt()
        Logger.debug("view.manifest.level=${level}")
        // A negative stored level means none is set, and 80% of the view height is used instead:
        // 800 for a view height of 1000.
        level = if (level < 0) (maxLevel * 0.8f).toInt() else level
        setHorizonLevel(level)

        saveLandscape()
    }

    /**
     * Fits the whole view on screen with no pan. It then places the band from the level's screen y
     * down to the bottom of the landscape nest, puts the thumb on that line and sets the label
     * just above the thumb.
     */
    override fun layoutContent() {
        tmpPoint.x = 0f
        tmpPoint.y = 0f
        // Screen x 0 in thumb space: the hit rect then starts at the screen's left edge and spans
        // its width, so a touch anywhere in the thumb's horizontal band grabs it.
        thumb.globalToLocal(tmpPoint, tmpPoint)
        thumb.hitRect = Rect2(
            tmpPoint.x, 0f,
            screen.width, thumb.height
        )

        val transform = LandscapeTransform()
        // The smaller ratio fits the whole view: a 1000×2000 screen and an 800×800 view give
        // min(1.25, 2.5) = 1.25.
        transform.scale = min(
            screen.width / landscape.requireModel().viewWidth,
            screen.height / landscape.requireModel().viewHeight
        )
        transform.pan.x = 0f
        transform.pan.y = 0f
        landscape.requireModel().userTransform = transform

        var screenY = 0f

        val point = Point2()

        // While dragging, the thumb follows the finger's x converted to screen-local space;
        // otherwise it sits at the centre.
        lastDragPoint?.let {
            point.copyFrom(it)
            screen.globalToLocal(point, point)
            thumb.x = point.x
        } ?: run { thumb.x = screen.width / 2f }

        point.x = 0f
        point.y = horizonLevel.toFloat()
        globalRoot.localToGlobal(point, point)
        horizonLine.x = 0f
        horizonLine.y = point.y
        horizonLine.setSize(screen.width, landscapeInfo.height - point.y)

        thumb.y = point.y
        screenY = point.y

        messageLabel.layoutContent()
        messageLabel.x = screen.width / 2f - messageLabel.width / 2f
        messageLabel.y = screenY - thumb.height / 2 - messageLabel.height

        // Keeps the label's bottom edge above the bottom container, less the top padding.
        val bottomY = screen.bottomContainer.y - screen.topPadding
        if (messageLabel.y + messageLabel.height > bottomY) {
            messageLabel.y = bottomY - messageLabel.height
        }
    }
}
