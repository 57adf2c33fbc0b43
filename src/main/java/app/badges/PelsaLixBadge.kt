/*
 * Shows an egg-hunt badge with an egg icon, a count of missing eggs and a hint bitmap that appears
 * after a countdown. Visibility follows the enabled flag of the egg-hunt controller's model. The
 * count and the hint follow the egg model, which is watched only between doStageAdded and
 * doStageRemoved. Tapping the badge runs searchCallback, which either offers a restart or points
 * the player toward the next missing egg.
 */
package app.badges

import analytics.Analytics
import services.AppServices
import device.DeviceProfile
import dialog.DialogButton
import header.HeaderController
import config.AppConfig
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.InteractionEvent
import main.MainModel
import font.*
import text.FilterFactory
import core.Clock
import timer.CountdownTimer
import ui.SearchHelper
import ui.TextFormat
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel

class PelsaLixBadge(private val view: MainModel) : Badge() {
    @Suppress("INAPPLICABLE_JVM_NAME")
    @get:JvmName("isBadgeVisible")
    override var isVisible = false
        private set
    private var missingEggs = 0
    private val hintLazy: Lazy<EggHint>
    private val searchHelper: SearchHelper
    private val searchCallback: SearchHelper.Callback
    private val dayListener: EventListener<Any>
    private val enabledListener: EventListener<Any>
    private val timerListener: EventListener<Any>
    private val eggCountListener: EventListener<Any?>
    private val eggFoundListener: EventListener<Any?>
    private val eggIcon: Bitmap2
    private val countLabel: ColorFilter2
    private val timer: CountdownTimer
    /**
     * Returns the landscape id of the next missing egg as seen from the current landscape, or null
     * when the model finds none.
     */
    private val nextEggLandscapeId: String?
        private get() {
            val model = view.getHudView().getLandscapeController()
            val landscapeId = model.getLandscape().getId()
            val nextEgg = pelsaLixModel.findNextMissingEgg(landscapeId) ?: return null
            return nextEgg.landscapeId
        }

    private fun getEggDescription(landscapeId: String): String? {
        val info = LandscapeInfoCollection.getOrNull(landscapeId) ?: return null
        // Returns null for an unknown landscape, but throws IllegalStateException when a known
        // landscape has no manifest name.
        val nameUi = info.manifest.name ?: error("Required value was null.")
        return AppConfig.format("Look for eggs in {0} landscape", AppConfig.translate(nameUi))
    }

    private val pelsaLixModel: PelsaLixModel
        private get() {
            return view.getHudView().getStageController().getContext().pelsaLix
        }

    val hint: EggHint
        get() = hintLazy.value

    private fun showIdea(text: String) {
        val builder = view.getDialogController().createAlert()
        builder.setTitle(AppConfig.translate("Idea"))
        builder.setMessage(text)
        builder.show()
    }

    private fun showCompletion() {
        // trimIndent drops the blank first and last lines, leaving "Good job." and a newline, so
        // the optional reward line below follows an empty line.
        var info = """
            ${AppConfig.translate("Good job.")}
            
            """.trimIndent()
        if (YoModel.licenseManager.isFree && YoModel.isAdsAvailable()) {
            info += "\n" + AppConfig.translate("Your reward") + " - " + AppConfig.format("No advertising for {0} days", "7")
        }
        val hint = AppConfig.translate("You have found all the eggs!")
        val builder = view.getDialogController().createInfoDialog()
        builder.setHeader(hint)
        builder.setBody(info)
        builder.setImageName("egg_hunt_welcome")
        builder.open()
    }

    private fun askRestart() {
        val builder = view.getDialogController().createAlert()
        builder.setTitle(AppConfig.translate("Easter egg hunt"))
        builder.setMessage(AppConfig.translate("Play again?"))
        builder.addButton(DialogButton(AppConfig.translate("Yes")) {
            Analytics.logEvent("pelsaLix", hashMapOf("action" to "restart"))
            // The restart is posted, and it is dropped if the controller reports isFinishing at
            // the time the post runs.
            getThreadController().post {
                if (view.getController().isFinishing()) {
                    return@post
                }
                view.getHudView().getStageController().getContext().pelsaLix.restart()
            }
        })
        builder.show()
    }

    private fun showEggHint() {
        // Throws IllegalStateException when no next missing egg is found.
        val landscapeId = nextEggLandscapeId
        if (landscapeId == null) {
            error("Required value was null.")
        }
        // The description is built inside a Clock post, and the header is then shown in a post to
        // the thread controller; a missing description becomes ":(".
        Clock.get().post {
            var text = getEggDescription(landscapeId)
            if (text == null) {
                text = ":("
            }
            val finalText: String = text ?: ":("
            getThreadController().post {
                val hudView = view.getHudView()
                val controller = HeaderController(hudView.getMessageArea(), null)
                controller.setText(finalText)
                controller.display()
            }
        }
    }

    private fun showLandscapeHint() {
        val landscapeId = nextEggLandscapeId
        if (landscapeId == null) {
            error("Required value was null.")
        }
        // Unlike showEggHint, the text goes straight from the Clock post to an alert titled
        // "Idea".
        Clock.get().post {
            var text = getEggDescription(landscapeId)
            if (text == null) {
                text = ":("
            }
            val finalText: String = text ?: ":("
            showIdea(finalText)
        }
    }

    private fun restartTimer() {
        // Resetting before setting the delay makes each call run the countdown from the full
        // delay; the timer's tick shows the hint.
        timer.reset()
        timer.setDelay(30000)
        timer.start()
    }

    private fun refreshState() {
        // Badge visibility comes from the controller model's isEnabled, and onVisibilityChange
        // fires only when that value flips.
        val newIsVisible = view.getHudView().getPelsaLixController().model.isEnabled
        if (isVisible != newIsVisible) {
            isVisible = newIsVisible
            val e = BadgeEvent(this)
            onVisibilityChange.dispatch(e)
        }
        // This local isVisible shadows the property and only decides whether the count label
        // shows: 0 missing eggs hides it, and 3 shows "3".
        val isVisible = missingEggs != 0
        countLabel.setVisible(isVisible)
        if (isVisible) {
            countLabel.setText("" + missingEggs)
        }
        invalidate()
    }

    override fun doDispose() {
        val momentModel = view.getModel().getMomentModel()
        momentModel.day.onChange.remove(dayListener)
        pelsaLixModel.onEnabledChange.remove(enabledListener)
        searchHelper.detach()
        super.doDispose()
    }

    override fun doStageAdded() {
        val model = pelsaLixModel
        model.onChange.add(eggCountListener)
        model.onEggFound.add(eggFoundListener)
        // Reads the count on every stage add, so a change made while the badge was off stage is
        // picked up; the hint countdown starts only while eggs remain.
        missingEggs = model.findMissingEggsCount()
        if (missingEggs != 0) {
            restartTimer()
        }
        refreshState()
    }

    override fun doStageRemoved() {
        pelsaLixModel.onChange.remove(eggCountListener)
        pelsaLixModel.onEggFound.remove(eggFoundListener)
        // Leaving the stage hides the hint and stops the countdown, which is not left running
        // while the egg listeners are detached.
        hint.setShown(false)
        timer.stop()
    }

    override fun layoutContent() {
        val scaleFactor = requireStage().getUiManager().getDpiScale()
        eggIcon.setX(0f)
        // Lifts the icon by 2.5 units times the DPI scale. The count label sits right after it
        // with zero gap, and both the label and the hint are centered on the icon's vertical
        // middle.
        eggIcon.setY(-2.5f * scaleFactor)
        val gap = 0f * scaleFactor
        countLabel.setX(eggIcon.width + gap)
        countLabel.setY(eggIcon.y + eggIcon.height / 2 - countLabel.getHeight() / 2)
        val hintView = hint.getBitmap()
        hintView.setX(eggIcon.x)
        hintView.setY(eggIcon.y + eggIcon.height / 2 - hintView.height / 2)
        // The width covers only the icon and the label; the hint is placed over the icon rather
        // than widening the badge.
        val w = eggIcon.width + gap + countLabel.getWidth()
        val h = eggIcon.height
        setSize(w, h)
        super.layoutContent()
    }

    override fun start() {
        refreshState()
    }

    init {
        // The hint is lazy, but init reads hint to add its bitmap, so it is created while the
        // badge is built and needs the stage controller context by then.
        hintLazy = lazy {
            val context = view.getHudView().getStageController().getContext()
            EggHint(context.stageModel.colorTransform)
        }
        searchHelper = SearchHelper()
        searchCallback = object : SearchHelper.Callback {
            // With no eggs missing, a tap asks about restarting. Otherwise the header hint is used
            // when the next egg is in another landscape, and the "Idea" alert is used in every
            // other case.
            override fun onSearchResult(result: InteractionEvent) {
                if (missingEggs == 0) {
                    Clock.get().postLater {
                        askRestart()
                    }
                    return
                }
                val landscapeId = view.getHudView().getLandscapeController().getLandscape().getId()
                val egg = pelsaLixModel.findNextMissingEgg(landscapeId)
                if (egg != null && egg.landscapeId != landscapeId) {
                    showEggHint()
                } else {
                    showLandscapeHint()
                }
            }
        }
        dayListener = EventListener { e: Any -> refreshState() }
        enabledListener = EventListener { e: Any -> refreshState() }
        timerListener = EventListener { e: Any -> hint.setShown(true) }
        val atlas = AppServices.getInstance().getUiAtlas()
        val scaleFactor = view.getStage().getUiManager().getDpiScale()
        val iconSize = DeviceProfile.getDensity() * 48f
        val eggIcon: Bitmap2 = Bitmap2(atlas.findSubTexture("egg"))
        val isTablet = DeviceProfile.current.isTablet()
        // Tablets use a larger base scale, 0.34 against 0.2, and both are multiplied by the DPI
        // scale; the hint bitmap later copies the resulting scale.
        val iconScaleFactor = (if (isTablet) 0.34f else 0.2f) * scaleFactor
        eggIcon.setScaleX(iconScaleFactor)
        eggIcon.setScaleY(iconScaleFactor)
        this.eggIcon = eggIcon
        addChild(eggIcon)

        val skin = view.getStage().getUiManager().getDefaultSkin()
        var label = FilterFactory.Factory.create(skin.getTextStyle())
        label.setText("?")
        label.alignment = 0
        val labelFormat = TextFormat(0x888888, 0.8f)
        labelFormat.offsetY = 2f
        labelFormat.offsetX = 2f
        label.setFormat(labelFormat)
        addChild(label)
        countLabel = label
        addChild(hint.getBitmap())
        val scale = this.eggIcon.scale
        hint.getBitmap().setScaleX(scale)
        hint.getBitmap().setScaleY(scale)
        hint.setShown(false)
        timer = CountdownTimer(16L, 1)
        timer.onTick.add(timerListener)
        // Makes the badge interactive and attaches the search helper with searchCallback;
        // doDispose detaches it.
        this.isInteractive = true
        searchHelper.attach(this, searchCallback)
        val momentModel = view.getModel().getMomentModel()
        momentModel.day.onChange.add(dayListener)
        pelsaLixModel.onEnabledChange.add(enabledListener)
        eggCountListener = EventListener { e: Any? ->
            val missingEggsCount = pelsaLixModel.findMissingEggsCount()
            // Change events that leave the count unchanged are ignored, so the timer and the hint
            // are reset only when the count moves.
            if (missingEggs == missingEggsCount) {
                return@EventListener
            }
            missingEggs = missingEggsCount
            timer.stop()
            // Any change in the count hides the hint and restarts the countdown while eggs remain.
            // Reaching 0 instead posts a trial reset, the completion dialog and an analytics
            // event, and a count of 14 logs firstEggFound.
            if (missingEggsCount != 0) {
                restartTimer()
            }
            hint.setShown(false)
            if (missingEggsCount == 0) {
                Clock.get().post {
                    YoModel.licenseManager.resetTrialStart()
                    showCompletion()
                    Analytics.logEvent("pelsaLix", hashMapOf("action" to "complete"))
                }
            } else if (missingEggsCount == 14) {
                Clock.get().post { Analytics.logEvent("pelsaLix", hashMapOf("action" to "firstEggFound")) }
            }
            refreshState()
        }
        eggFoundListener = EventListener {
            val landscapeId = view.getHudView().getLandscapeController().getLandscape().getId()
            val egg = pelsaLixModel.findNextMissingEgg(landscapeId)
            // After each found egg, the header hint is shown only when the next missing egg lies
            // in another landscape.
            if (egg != null && egg.landscapeId != landscapeId) {
                showEggHint()
            }
        }
    }
}
