/*
 * Models one node in a tree of landscape parts, each tied to a display object that is found by its
 * path in the parent's display container or created when absent. A part moves through init2 (takes
 * the landscape and context, inits children, builds its preload task), start, attach (binds its
 * sprite, runs the attach hooks, attaches preloaded visible children) and detach, and ends in
 * dispose2, which detaches it, disposes its children and leaves its parent. Each of these steps
 * recurses over the children, and addChildAt2 brings a new child up to the parent's current stage.
 * Subclasses fill in the open on* hooks and createPreloadTask, while update, relayout and the
 * visibility calls push state down the tree. Depth and scale come from the view's projector and
 * the parent chain, and each part caches its inherited scale until the ownScale setter clears it.
 */
package landscape

import app.thunder.ColorTransformHelper
import app.thunder.TimeDelta
import services.AppServices
import math.MathUtils as FloatUtil
import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.Point2
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TimeoutTask
import crash.CrashReporter as Crashlytics
import audio.Metrics

/**
 * Open so that subclasses override the hooks; the inited, started and attached flags make a second
 * init2 throw and a second start or attach only log a warning.
 */
open class LandscapePart {

    /**
     * Set by addChildAt2 and cleared by removeChild2; only the landscape's controller may lack one
     * at attach time, any other parentless part is reported to the crash reporter.
     */
    var parent: LandscapePart? = null
    /**
     * Given by the first constructor or copied from the parent in init2; reading it before either
     * happens throws UninitializedPropertyAccessException.
     */
    lateinit var landscape: LandscapeView
    /**
     * Assigned from landscape.context in init2, so renderer, services, getEnvironment and the
     * color transforms all need init2 to have run.
     */
    lateinit var context: ColorTransformHelper
    /**
     * Bound by attachDobByPath and set back to null by detachDob, so it is non-null only while
     * attached with a path.
     */
    var sprite: DisplayObject? = null
    /**
     * An explicit display root set through setContainer; getContainer prefers it over sprite and,
     * when autoAttachDob is false, requires it.
     */
    @JvmField
    protected var container: DisplayContainer? = null
    /**
     * Made by createDefaultSprite when the path finds nothing; reused on later attaches and
     * removed from its display parent by onDetachDob.
     */
    protected var cachedSprite: DisplayObject? = null
    var debugName: String? = null
    /**
     * Built in init2 by createPreloadTask; requestPreloadTask merges it with the tasks of the
     * children.
     */
    private var preloadTask: Task? = null
    /**
     * Attach paths other than start wait for this; init2 sets it at once when the part has no
     * preload task.
     */
    internal var preloadDone = false
    var disposed: Boolean = false
        private set
    val isDisposed: Boolean get() = disposed
    private var inited = false
    var started: Boolean = false
    var attached: Boolean = false
    val isAttached: Boolean get() = attached
    private var deactivated = false
    /**
     * True when the path names no object, or names a container that is not a Bitmap2 and has no
     * children; recomputed on each attachDobByPath.
     */
    private var missing = false
    /**
     * If true, the non-container content will be wrapped with container
     */
    var wrapNonContainer = false

    /**
     * Holds pseudoZ divided by the projector's pixels per meter; attachDobByPath multiplies it
     * back when it sets the sprite's pseudoZ. Values FloatUtil.isEqual finds equal to the current
     * one are not stored.
     */
    @set:JvmName("appliedPseudoZSet")
    var appliedPseudoZ: Float = java.lang.Float.NaN
        set(value) {
            if (FloatUtil.isEqual(field, value)) return
            field = value
        }
    /** The depth of the part (pixels); setPseudoZ also applies it while attached. */
    var pseudoZ = java.lang.Float.NaN
        @JvmName("pseudoZValue") get
        @JvmName("pseudoZAssign") set
    /**
     * Changed only through setVisible2; attachChildren skips a hidden child and hides its display
     * object instead.
     */
    internal var visible = true
    /**
     * Sprite position recorded at attach; updateSpritePosition adds the pan to it and detachDob
     * writes it back, undoing that pan on the display object.
     */
    private var offset: Point2? = null
    /**
     * Name of the display object in the parent's container; the first slash splits a parent path
     * from the child name. A null path binds no sprite.
     */
    protected var path: String?
    protected var autoAttachDob = true
    /**
     * Sprite height measured at the end of attachDobByPath; the base of the scaleY stretch in
     * updateSpritePosition.
     */
    private var baseScale = 0f
    /**
     * When not NaN, the vertical pan is taken at this value instead of at the inherited scale.
     */
    protected var yMeters = java.lang.Float.NaN
    /**
     * When not NaN, scaleY stretches so that the sprite's height grows by the pan difference at
     * this value.
     */
    private var scaleMeters = java.lang.Float.NaN
    /**
     * Result of getScaleFromParent, trusted only while scaleCacheValid is true;
     * invalidateRecursive clears both.
     */
    private var cachedScale = java.lang.Float.NaN
    private var scaleCacheValid = false

    /**
     * Changing the own scale drops the cached scales of the descendants that inherit it.
     */
    @set:JvmName("ownScaleSet")
    var ownScale: Float = java.lang.Float.NaN
        set(value) {
            // Equal writes stop here and keep the caches below; since Float NaN never equals NaN
            // in Kotlin, writing NaN over NaN still clears them.
            if (field == value) return
            field = value
            invalidateRecursive(this)
        }
    /**
     * A position in unscaled units for a created default sprite, multiplied by the view's global
     * scale; ignored when the path finds an existing object.
     */
    var fixedX = java.lang.Float.NaN
    var fixedY = java.lang.Float.NaN

    /**
     * Memo of hasVisibleChildren, filled on its first call and returned as it is afterwards.
     */
    private var cacheValid = false
    private var childrenVisible = false
    /**
     * Dispatched with null on each detach, after the children detach and before onDetachShallow.
     */
    var changeEvent = Signal<Event?>()
        protected set
    /**
     * Resolved on first read from the parent; a lazy value is not recomputed, so a part read
     * before it has a parent keeps null.
     */
    private val inheritedView: Lazy<LandscapeView3?> = lazy { parent?.inheritedViewOrNull }

    /**
     * Where a created sprite goes in the parent container: null appends, "#first" inserts at index
     * 0, any other name inserts at that sibling's index.
     */
    private val anchorName: String?

    open val inheritedViewOrNull: LandscapeView3?
        get() {
            return inheritedView.value
        }

    /**
     * Backs landscapeView; its first read throws IllegalStateException from checkNotNull when no
     * ancestor yields a view.
     */
    private val requiredView: Lazy<LandscapeView3> = lazy { checkNotNull(inheritedViewOrNull) }

    /**
     * Order here sets the order of init, start, attach, update and relayout among siblings.
     */
    var children = ArrayList<LandscapePart>()
        protected set
    /**
     * -1 means no limit; any other value makes requestPreloadTask wrap its result in a
     * TimeoutTask.
     */
    private var preloadTimeout: Long = -1

    /**
     * A null view leaves landscape uninitialized until init2 takes the parent's.
     */
    constructor(landscapeView: LandscapeView?, path: String?, anchorName: String? = null) {
        this.path = path
        this.anchorName = anchorName
        if (landscapeView != null) {
            this.landscape = landscapeView
        }
    }

    constructor(path: String? = null, anchorName: String? = null) : this(null, path, anchorName)

    /**
     * Starts only this part, not its children; onStart runs before started is set, so it still
     * sees false.
     */
    private fun startShallow() {
        if (this.started) {
            Logger.warn("LandscapePart.startShallow(), second time call")
        } else {
            this.onStart()
            this.started = true
        }
    }

    /**
     * Hides the object at path in the parent's container when there is one; needs a parent, and a
     * null path does nothing.
     */
    private fun hideSprite() {
        val path = this.path ?: return
        val sp = checkNotNull(parent).getContainer()
        val c = DisplayUtil.getChildByPath(sp, path)
        c?.visible = false
    }

    private fun attachDob() {
        if (this.sprite != null) {
            Logger.warn("LandscapePart.attachDob(), sprite is already attached, this=${this}")
        } else {
            this.attachDobByPath()
        }
    }

    /**
     * Runs onDetachDob before restoring the recorded offset and dropping the reference.
     */
    private fun detachDob() {
        val ob = checkNotNull(this.sprite)
        this.onDetachDob()
        val pos = this.offset
        if (pos != null) {
            ob.x = pos.x
            ob.y = pos.y
        }

        this.sprite = null
    }

    /**
     * Calls onDeactivate on this part if started, then recurses only into attached, visible
     * children; attach calls it as its last step.
     */
    fun deactivateChildren() {
        if (this.started) {
            this.onDeactivate()
            for (i in 0 until children.size) {
                val c = children[i]
                if (c.attached && c.isVisible()) {
                    c.deactivateChildren()
                }
            }
        }
    }

    /**
     * Attaches each visible child that is preloaded and not yet attached; a hidden child only has
     * its display object hidden.
     */
    protected fun attachChildren() {
        for (i in 0 until children.size) {
            val c = children[i]
            if (c.isVisible()) {
                if (!c.attached && c.preloadDone) {
                    c.attach()
                }
            } else {
                c.hideSprite()
            }
        }
    }

    /**
     * Reuses one Point2, creating it on the first call.
     */
    private fun setPosition(x: Float, y: Float) {
        var pos = this.offset
        if (pos == null) {
            pos = Point2(x, y)
            this.offset = pos
        }


        pos.x = x
        pos.y = y
    }

    protected open fun onDisposed() {}

    /** Runs on dispose2, right after onDisposed: a part frees what it loaded (atlases, sources). */
    protected open fun onDispose() {}

    /**
     * Example: pseudoZ 500 with 100 pixels per meter gives appliedPseudoZ 5. While detached only
     * pseudoZ is stored and attach does the division; the sprite's own pseudoZ is set from it at
     * the next attachDobByPath.
     */
    fun setPseudoZ(v: Float) {
        this.pseudoZ = v
        if (this.attached) {
            val lv = this.landscapeView
            val ppm = lv.projector.pixelsPerMeter
            if (java.lang.Float.isNaN(ppm)) {
                throw IllegalStateException("LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=${this.path}")
            }
            this.appliedPseudoZ = this.pseudoZ / ppm
        }
    }

    /**
     * Calls onActivate here and then in each attached child, depth first, before setting the flag
     * that update and attachShallow read.
     */
    fun activate() {
        this.onActivate()

        for (c in this.children) {
            if (c.attached) {
                c.activate()
            }
        }

        this.deactivated = true
    }

    protected open fun onResizeInternal() {}

    /**
     * Attaches only this part: attached is set first so the hooks see it, then the sprite is bound
     * and onAttach, onAttachShallow and doAttach run in that order.
     */
    private fun attachShallow() {
        if (this.attached) {
            Logger.warn("LandscapePart.attachShallow(), second call")
        } else {
            // The crash report is recorded and attaching goes on.
            if (this.parent == null && this !== this.landscape.controller) {
                Crashlytics.setKey("this", this.toString())
                Crashlytics.recordException(IllegalStateException("parent is null"))
            }

            this.attached = true
            this.attachDob()
            this.onAttach()
            this.onAttachShallow()
            this.doAttach()

            // When the flag is set, every child is activated here, whether or not it is attached
            // yet.
            for (child in this.children) {
                if (this.deactivated) {
                    child.activate()
                }
            }

        }
    }

    protected open fun onVisibilityChanged(isVisible: Boolean) {}

    /**
     * Showing attaches the part only when its parent is attached and preloading is done, so a
     * parent is needed; hiding an attached part detaches it and hides the object at path.
     */
    fun setVisible2(value: Boolean) {
        if (this.visible == value) return
        this.visible = value
        if (value) {
            val parent = checkNotNull(this.parent)
            if (parent.attached && this.preloadDone) {
                this.attach()
            }
        } else if (this.attached) {
            this.detach()
            this.hideSprite()
        }
    }

    protected open fun onInit() {}

    /**
     * Depth-first search through matchesName; since the base matchesName answers false, a match
     * needs a subclass override.
     */
    fun containsPart(part: String): Boolean {
        if (this.matchesName(part)) {
            return true
        } else {
            for (i in 0 until children.size) {
                if (children[i].containsPart(part)) {
                    return true
                }
            }

            return false
        }
    }

    /**
     * Order: landscape and context, onInit, init2 of children not yet inited, then the preload
     * task; a second call throws.
     */
    fun init2() {
        if (this.inited) {
            throw IllegalStateException("init() called for the second time")
        } else {
            // A part built without a view takes its parent's; requireParent throws when there is
            // none.
            if (!this::landscape.isInitialized) {
                this.landscape = this.requireParent().landscape
            }

            this.inited = true
            this.context = this.landscape.context
            this.onInit()

            for (i in 0 until children.size) {
                val c = children[i]
                if (!c.inited) {
                    c.init2()
                }
            }

            // No task means nothing to load, so the part counts as preloaded at once.
            val t = this.createPreloadTask()
            this.preloadTask = t
            if (t == null) {
                this.preloadDone = true
            }

            if (t != null) {
                // A default name keyed on the path, kept only when the task has none of its own.
                if (!t.hasName()) {
                    t.name = "LandscapePart.preloadTask, path=${this.path}"
                }

                // When the task finishes, the listener is what marks the part as preloaded; a task
                // the part started itself may have finished already (its files read at once).
                val listener = LandscapePartLoadListener(t, this)
                t.onFinishSignal.addListener(listener)
                if (t.isFinished) listener.onEvent(null)
            }

        }
    }

    protected open fun onUpdate(delta: TimeDelta) {}

    /** The landscape context changed while this part is attached and activated. */
    protected open fun onInfoChanged(delta: TimeDelta) {}

    /**
     * Returns while detached, so a detached part's whole subtree gets no updates. Ground sprites
     * are re-tinted only when autoTint is on and the delta reports all or light.
     */
    fun update(delta: TimeDelta) {
        if (!this.attached) return
        if (autoTint && (delta.all || delta.light)) {
            for ((ob, dayNight) in groundSprites) applyColorTransform2(ob, dayNight, "ground")
        }
        this.onUpdate(delta)
        // onInfoChanged runs only once activate has set the flag.
        if (this.deactivated) this.onInfoChanged(delta)
        for (i in 0 until children.size) {
            children[i].update(delta)
        }
    }

    fun isMissing(): Boolean {
        return missing
    }

    /**
     * A child counts when its own scale is set or any descendant's is; example: children A
     * (ownScale NaN, no children) and B (ownScale 2) give true at B, and the loop stops there.
     */
    fun hasVisibleChildren(): Boolean {
        if (this.cacheValid) {
            return this.childrenVisible
        } else {
            var visible = false

            for (i in 0 until children.size) {
                val c = children[i]
                visible = !c.ownScale.isNaN() || c.hasVisibleChildren()
                if (visible) {
                    break
                }
            }

            this.childrenVisible = visible
            this.cacheValid = true
            return visible
        }
    }

    protected open fun onStart() {}

    /** The landscape's context (its sounds among its services). */
    fun services(): ColorTransformHelper = context

    /** The landscape's view on the screen. */
    fun viewport(): LandscapeView = landscape

    /** The display root of this part (see getContainer). */
    fun displayRoot(): DisplayContainer = getContainer()

    /**
     * With autoAttachDob false the explicit container is required and its absence throws.
     * Otherwise it tries container, then sprite, then the parent's container up the chain; a
     * non-container sprite throws rather than falling back to the parent.
     */
    fun getContainer(): DisplayContainer {
        if (!this.autoAttachDob) {
            val ob = this.container
            if (ob == null) {
                Crashlytics.setKey("landscape", this.landscape.info?.id)
                throw IllegalStateException("container is null unexpectedly, this=${this}")
            } else {
                return ob
            }
        } else {
            var ob: DisplayObject? = this.container
            if (ob == null) {
                ob = this.sprite
            }

            if (ob == null) {
                ob = this.requireParent().getContainer()
            }

            if (ob !is DisplayContainer) {
                throw IllegalStateException()
            } else {
                return ob
            }
        }
    }

    /**
     * Unlike attach, this checks neither preloadDone nor the started state of a parent; it
     * attaches this part shallowly when the parent is attached and it is visible, then starts the
     * children, which in turn see this part attached.
     */
    fun start() {
        if (this.started) {
            Logger.warn("LandscapePart.start(), second time call")
        } else {
            this.startShallow()
            val parent = checkNotNull(this.parent)
            if (parent.attached) {
                if (this.isVisible()) {
                    this.onBeforeAttach()
                    this.attachShallow()
                } else {
                    this.hideSprite()
                }
            }

            for (i in 0 until children.size) {
                val c = children[i]
                if (!c.started) {
                    c.start()
                }
            }

            // onAttached runs only after every child has been started.
            if (parent.attached) {
                this.onAttached()
            }

        }
    }

    /**
     * True when this part has its own container or an ancestor reports ready; the walk ends in
     * requireParent throwing if no part up the chain answers true.
     */
    open fun isContainerReady(): Boolean {
        return if (this.container == null && !this.requireParent().isContainerReady()) {
            false
        } else {
            true
        }
    }

    open fun getGlobalScale(): Float = this.landscapeView.getGlobalScale()

    val globalScale: Float
        @JvmName("globalScaleValue") get() = getGlobalScale()

    val context2: ColorTransformHelper get() = context

    @JvmName("contextValue")
    fun getContext(): ColorTransformHelper = context

    /** The part's sprite, a container. */
    val spriteContainer: DisplayContainer
        get() = requireSprite() as DisplayContainer

    open fun updateLayout() = updatePosition()

    protected open fun onDeactivate() {}

    protected open fun onActivate() {}

    /**
     * Example with offset (10, 20), base pan (3, 40), baseScale 100 and the pan at scaleMeters
     * having y 60: x = 13, y = 60 and scaleY = (60 - 40 + 100) / 100 = 1.2. Without an offset the
     * sprite is placed at the pan alone.
     */
    protected open fun updateSpritePosition() {
        val ob = this.sprite
        if (ob != null) {
            val parentScale = this.getScaleFromParent()
            var pan = this.landscapeView.getBasePan(parentScale)
            val pos = this.offset
            if (pos == null) {
                ob.x = pan.x
                ob.y = pan.y
            } else {
                ob.x = pos.x + pan.x
                // With yMeters set, y uses its pan, and that pan's y is also the base for the
                // stretch below.
                if (!java.lang.Float.isNaN(this.yMeters)) {
                    pan = this.landscapeView.getBasePan(this.yMeters)
                }
                ob.y = pos.y + pan.y
                val baseY = pan.y
                if (!java.lang.Float.isNaN(this.scaleMeters)) {
                    pan = this.landscapeView.getBasePan(this.scaleMeters)
                    ob.scaleY = (pan.y - baseY + this.baseScale) / this.baseScale
                }
            }

        }
    }

    open fun updatePosition() {
        this.updateSpritePosition()
    }

    protected open fun matchesName(name: String): Boolean {
        return false
    }

    val renderer: MpPixiRenderer
        get() = this.context.renderer

    val metrics: Metrics
        get() = this.landscape.context.metrics

    /** The landscape's sound manager ([metrics]). */
    @JvmName("metricsFn")
    fun getMetrics(): Metrics = metrics

    /** The view this part belongs to ([landscapeView]). */
    fun getView(): LandscapeView3 = landscapeView

    /** The scale of the landscape's vector art ([getGlobalScale]). */
    val vectorScale: Float
        @JvmName("vectorScaleValue") get() = getGlobalScale()

    fun getVectorScale(): Float = getGlobalScale()

    /** Whether the landscape plays ([isPlaying]). */
    @get:JvmName("isPlayingValue")
    val isPlaying: Boolean
        get() = isPlaying()

    val playing: Boolean
        get() = isPlaying()

    /**
     * A new Sprite showing the picture named [name] in this part's display tree (searched deep);
     * the named picture stays there as the template, hidden. Other objects are returned as they are.
     */
    fun requireChild(name: String): DisplayObject {
        // Searches the part's display tree first, then findSprite up the parents; throws
        // IllegalStateException when both find nothing.
        val ob = getContainer().getChildByNameOrNull(name, true) ?: findSprite(name)
            ?: throw IllegalStateException("$name missing")
        return rs.lib.mp.pixi.SpriteTree.toSprite(ob)
    }

    val stage: PixiStage
        get() = checkNotNull(this.landscape.stage)

    val landscapeView: LandscapeView3
        get() = requiredView.value

    val audio: AppServices
        get() = landscape.yoStage

    protected open fun onAttachShallow() {}

    /** Runs on attach once the sprite is in place, before [onAttachShallow]. */
    protected open fun onAttach() {}

    /** Runs on attach right after [onAttachShallow], before the children attach. */
    protected open fun doAttach() {}

    /** Runs once when the part is disposed (see [dispose2]), after its children are gone. */
    protected open fun dispose() {}

    protected open fun onBeforeAttach() {}

    fun isVisible(): Boolean {
        return visible
    }

    /**
     * A null object is reported, not thrown. The dayNight value is kept so update can re-tint the
     * sprite when the light changes; adding the same object again replaces its value.
     */
    protected fun addGroundSprite(ob: DisplayObject?, dayNight: Float) {
        if (ob == null) {
            Crashlytics.recordException(IllegalArgumentException("ob is null"))
        } else {
            groundSprites[ob] = dayNight
            this.applyColorTransform2(ob, dayNight, "ground")
        }
    }

    protected open fun attachDobByPath() {
        val path = this.path ?: return
        // Needs a parent; checkNotNull throws for a parentless part with a path.
        var parentsContainer: DisplayContainer = checkNotNull(this.parent?.getContainer())
        var childName: String = path

        // Example: "trees/oak" looks up "trees" in the parent's container and then "oak" inside
        // it; "a/b/c" splits into parent path "a" and name "b/c".
        if (path.indexOf("/") != -1) {
            childName = path.substring(path.indexOf("/") + 1)
            val parentPath = path.substring(0, path.indexOf("/"))
            val parentOb: DisplayObject? = DisplayUtil.getChildByPath(
                parentsContainer,
                parentPath
            )
            // Returns with no sprite bound, so the part stays attached without a display object.
            if (parentOb !is DisplayContainer) {
                Logger.warn("LandscapePart.doAttachDob(), parent is not container")
                return
            }

            parentsContainer = parentOb
        }

        var c: DisplayObject? = parentsContainer.getChildByNameOrNull(childName)

        missing = c == null

        val view = this.inheritedViewOrNull

        // Without a projector the factor is 1, so appliedPseudoZ is copied to the sprite as it is.
        val pixelsPerMeter: Float = if (view != null && view.hasProjector()) {
            view.projector.pixelsPerMeter
        } else {
            1F
        }

        var index: Int
        if (c != null) {
            val isContainer = c is DisplayContainer
            // The wrapper takes the object's position and name and its place in the parent, while
            // the object moves to 0,0 inside it under the name "content", so the part's sprite is
            // a container.
            if (!isContainer && this.wrapNonContainer) {
                // Wrap the found object so that the part always owns a container
                val wrapper = DisplayContainer()
                wrapper.x = c.x
                wrapper.y = c.y
                wrapper.name = c.name
                if (isContainer) {
                    wrapper.isInteractive = c.isInteractive
                }

                index = parentsContainer.children.indexOf(c)
                c.x = 0.0F
                c.y = 0.0F
                c.name = "content"
                wrapper.addChild(c)
                parentsContainer.addChildAt(wrapper, index)
                c = wrapper
            }

            missing = c is DisplayContainer && !(c is Bitmap2) && c.children.size == 0
            c.visible = true
            // Example: appliedPseudoZ 5 and 100 pixels per meter give a sprite pseudoZ of 500.
            if (!java.lang.Float.isNaN(this.appliedPseudoZ)) {
                c.pseudoZ = this.appliedPseudoZ * pixelsPerMeter
            }

            this.sprite = c
        } else {
            // Nothing found at the path: a sprite is created once, then reused on later attaches.
            c = this.cachedSprite
            if (c == null) {
                c = checkNotNull(this.createDefaultSprite())
                this.cachedSprite = c
            }

            if (!java.lang.Float.isNaN(this.appliedPseudoZ)) {
                c.pseudoZ = this.appliedPseudoZ * pixelsPerMeter
            }

            this.sprite = c
            if (!java.lang.Float.isNaN(this.appliedPseudoZ)) {
                c.pseudoZ = this.appliedPseudoZ * pixelsPerMeter
            }

            if (view != null) {
                val scale = view.getGlobalScale()
                if (!java.lang.Float.isNaN(this.fixedX)) {
                    c.x = this.fixedX * scale
                }

                if (!java.lang.Float.isNaN(this.fixedY)) {
                    c.y = this.fixedY * scale
                }
            }

            // Named after the path's last segment so that later lookups in the parent find it.
            c.name = childName
            val anchor = anchorName
            if (anchor == null) {
                parentsContainer.addChild(c)
            } else if (anchor == "#first") {
                parentsContainer.addChildAt(
                    c, 0
                )
            } else {
                // An unknown anchor falls back to index size - 1, which puts the sprite before the
                // current last child; a found anchor is pushed one place up.
                val anchorOb = parentsContainer.getChildByNameOrNull(anchor)
                index = parentsContainer.children.size - 1
                if (anchorOb == null) {
                    Logger.warn("LandscapePart.doAttachDob(), anchor not found, path=${path}, anchor=${anchorName}")
                } else {
                    index = parentsContainer.children.indexOf(anchorOb)
                    if (index == -1) {
                        Logger.warn("LandscapePart, anchorIndex = -1, path=${path}, anchor=${anchorName}")
                        index = parentsContainer.children.size - 1
                    }
                }

                parentsContainer.addChildAt(c, index)
            }
        }
        // The recorded offset includes fixedX and fixedY when they were applied.
        this.setPosition(c.x, c.y)
        val ob = checkNotNull(this.sprite)
        // Measured after positioning, as the base height for the scaleY stretch.
        this.baseScale = DisplayUtil.getHeight(ob)
    }

    /** How far the part stands from the viewer, in meters (NaN when not placed in depth). */
    fun getDistance(): Float = appliedPseudoZ

    fun requireSprite(): DisplayObject {
        return checkNotNull(this.sprite)
    }

    fun setAppliedPseudoZ(value: Float) {
        appliedPseudoZ = value
    }

    fun setOwnScale(value: Float) {
        ownScale = value
    }

    protected fun applyColorTransform(ob: DisplayObject, dayNight: Float, color: String) = applyColorTransform2(ob, dayNight, color)

    /**
     * Asks the object for its color transform, lets the context fill it for the dayNight value and
     * color, then applies it to the object.
     */
    protected fun applyColorTransform2(ob: DisplayObject, dayNight: Float, color: String) {
        val ct = ob.requestColorTransform()
        this.context.applyTransform(ct, dayNight, color)
        ob.applyColorTransform()
    }

    /**
     * When true (the default), the sprites given to [addGroundSprite] are re-tinted for the light
     * whenever it changes; parts that tint themselves turn it off.
     */
    var autoTint = true
    /**
     * Insertion-ordered, so update re-tints sprites in the order they were added.
     */
    private val groundSprites = LinkedHashMap<DisplayObject, Float>()

    /**
     * Starts the part if needed, converts pseudoZ, attaches this part, then (with autoAttachDob)
     * its preloaded visible children, and ends with onAttached and deactivateChildren.
     */
    open fun attach() {
        // the root part (the view's controller) has no parent by design
        if (this.parent == null && this !== this.landscape.controller) {
            Crashlytics.setKey("this", this.toString())
            Crashlytics.recordException(IllegalStateException("parent is null"))
        }

        if (!this.started) {
            this.startShallow()
        }

        if (this.attached) {
            Logger.warn("LandscapePart.attach(), second call")
        } else {
            // Unlike setPseudoZ, a NaN pixelsPerMeter is not checked here and yields NaN.
            if (!java.lang.Float.isNaN(this.pseudoZ)) {
                this.appliedPseudoZ = this.pseudoZ / this.landscapeView.projector.pixelsPerMeter
            }

            this.attachShallow()
            if (this.autoAttachDob) {
                this.onBeforeAttach()
                this.attachChildren()
            }

            this.onAttached()
            this.deactivateChildren()
        }
    }

    override fun toString(): String {
        return if (this.debugName != null) super.toString() + ", name=" + this.debugName else super.toString()
    }

    protected open fun onAttached() {}

    protected open fun onDetachShallow() {
    }

    protected open fun onContainerDetached() {}

    fun requireParent(): LandscapePart {
        return checkNotNull(this.parent)
    }

    /**
     * attached is cleared first, so a nested second call only warns; children detach before this
     * part's hooks run and its sprite is unbound.
     */
    open fun detach() {
        if (!this.attached) {
            Logger.warn("LandscapePart.detach(), part is not attached")
        } else {
            this.attached = false
            this.detachChildren()
            this.changeEvent.dispatch(null)
            this.onDetachShallow()
            if (this.sprite != null) {
                this.detachDob()
            }

        }
    }

    protected open fun createDefaultSprite(): DisplayObject? {
        return DisplayContainer()
    }

    protected fun detachChildren() {
        // Iterates a copy so that a child's detach that changes the list does not break the loop.
        val list = ArrayList(this.children)

        for (c in list) {
            if (c.attached) {
                c.detach()
            }
        }

    }

    protected open fun createPreloadTask(): Task? {
        return null
    }

    /**
     * Changes no visible flag; it only calls onVisibilityChanged here and in each attached
     * descendant.
     */
    open fun setChildrenVisible(value: Boolean) {
        this.onVisibilityChanged(value)

        for (i in 0 until children.size) {
            val c = children[i]
            if (c.attached) {
                c.setChildrenVisible(value)
            }
        }

    }

    internal fun setPreloadTask(task: Task?) {
        this.preloadTask = task
    }


    /**
     * Removes only a created default sprite from its display parent; an object found by path stays
     * in the display tree.
     */
    protected open fun onDetachDob() {
        val ob = this.cachedSprite
        if (ob != null) {
            val parent = ob.parent
            parent?.removeChild(ob)
        }

    }

    protected fun setPreloadTimeout(value: Long) {
        this.preloadTimeout = value
    }

    /**
     * Reparents the child (its old parent detaches and drops it), inserts it at i or appends for
     * -1, then brings it to this part's stage: init2, start, attach. start may already attach it,
     * and the last check then skips attach.
     */
    fun addChildAt2(i: Int, child: LandscapePart) {
        val cp = child.parent
        cp?.removeChild2(child)

        if (i != -1) {
            this.children.add(i, child)
        } else {
            this.children.add(child)
        }

        child.parent = this
        if (this.inited && !child.inited) {
            child.init2()
        }

        if (this.started && !child.started) {
            child.start()
        }

        if (this.attached && !child.attached && child.preloadDone) {
            child.attach()
        }
    }

    fun addChild2(child: LandscapePart) {
        this.addChildAt2(-1, child)
    }

    fun addChild(child: LandscapePart) = addChild2(child)

    /** Adds [part] as a child unless it is one already. */
    fun addPart(part: LandscapePart) {
        // Compares by identity, so a part that is already a child is neither moved nor
        // reinitialized.
        if (part.parent !== this) addChild2(part)
    }

    /** Whether the part's sprite is put in place when it attaches ([autoAttachDob]). */
    fun setAutoAttach(value: Boolean) {
        autoAttachDob = value
    }

    /** Shown or hidden ([setVisible2]). */
    var visible2: Boolean
        @JvmName("visible2Value") get() = visible
        @JvmName("assignVisible2") set(value) = setVisible2(value)

    @get:JvmName("isVisibleValue")
    val isVisible: Boolean
        get() = isVisible()

    /** How far the part stands, meters ([getDistance]). */
    fun distance(): Float = getDistance()

    fun vectorScale(): Float = getGlobalScale()

    /** The moment, light and weather the part is shown in ([context]). */
    fun getEnvironment(): ColorTransformHelper = context

    @JvmName("getStageFn")
    fun getStage(): PixiStage = stage

    fun removeChild(child: LandscapePart) = removeChild2(child)

    /** The landscape's context (moment, light, sounds), as parts and actors name it. */
    fun getLandscapeContext(): ColorTransformHelper = context

    /** The scale of the landscape's vector art (the global scale). */
    fun getScaleFactor(): Float = getGlobalScale()

    @JvmName("getLandscapeFn") fun getLandscape(): LandscapeView = landscape

    /** The part's distance, meters (see [getDistance]). */
    fun distanceMeters(): Float = getDistance()

    /**
     * Calls onResizeInternal here first, then in every child, attached or not.
     */
    fun relayout() {
        this.onResizeInternal()
        for (i in 0 until children.size) {
            children[i].relayout()
        }
    }

    /**
     * A part that is not its child is ignored; an attached child is detached before it leaves the
     * list.
     */
    fun removeChild2(child: LandscapePart) {
        if (child.parent == this) {
            if (child.attached) {
                child.detach()
            }

            val index1 = this.children.indexOf(child)
            if (index1 != -1) {
                this.children.removeAt(index1)
            } else {
                Logger.warn("LandscapePart.remove(), child not found in parent array.")
            }

            child.parent = null
            // The child was detached above, so attached here means detach did not clear it; this
            // is only reported.
            if (child.attached) {
                Crashlytics.setKey("child", child.toString())
                Crashlytics.recordException(IllegalStateException("child is attached after removal"))
            }
        }
    }

    /**
     * Each dispose2 takes its child out of the list through removeChild2; the guard stops after
     * about a thousand rounds if a child stays.
     */
    fun removeAllChildren() {
        // Guards against children that do not leave the list when disposed
        var guard = 1000
        while (this.children.size != 0) {
            this.children[0].dispose2()
            if (--guard < 0) {
                Logger.warn("infinite loop in LandscapePart")
                break
            }
        }
        // Replaces the list, so a copy of children taken earlier keeps the old one.
        this.children = ArrayList()
    }

    fun getSprite(name: String): DisplayObject {
        return checkNotNull(findSprite(name))
    }

    open fun isPlaying(): Boolean {
        return this::landscape.isInitialized && landscape.isPlay
    }

    fun isPreloadDone(): Boolean {
        return this.preloadDone
    }

    /**
     * Returns this part's own task when no child has one; otherwise a CompositeTask with this task
     * first and then the children's in order. Example: own T with child tasks C1, C2 gives
     * Composite[T, C1, C2]; no own task and one child task gives Composite[C1].
     */
    fun requestPreloadTask(): Task? {
        var result = this.preloadTask
        var composite: CompositeTask? = null
        for (i in 0 until children.size) {
            val task = children[i].requestPreloadTask()
            if (task != null) {
                if (composite == null) {
                    composite = CompositeTask()
                    composite.name = "LandscapePart.requestCompositePreloadTask(), c, LandscapePart=${this}"
                    if (result != null) {
                        composite.add(result)
                    }

                    result = composite
                }

                composite.add(task)
            }
        }

        return if (this.preloadTimeout != -1L && result != null) {
            TimeoutTask(this.preloadTimeout, result)
        } else {
            result
        }
    }

    /**
     * Walks up to the parent; the root must override it, or checkNotNull throws.
     */
    open fun findSprite(name: String): DisplayObject? {
        return checkNotNull(this.parent).findSprite(name)
    }

    /**
     * Nearest own scale up the parent chain, cached until invalidated.
     */
    protected fun getScaleFromParent(): Float {
        if (scaleCacheValid) {
            return cachedScale
        }
        val controller: LandscapePart = landscape.controller
        if (this === controller) {
            return Float.NaN
        } else {
            var s = this.ownScale
            var c: LandscapePart = this
            while (s.isNaN() && c !== controller) {
                c = checkNotNull(c.parent)
                s = c.ownScale
            }

            cachedScale = s
            scaleCacheValid = true
            return s
        }
    }

    /**
     * Swapping containers detaches the children and calls onContainerDetached; the new one
     * reattaches children only while the part is attached and the container already has display
     * children.
     */
    fun setContainer(ob: DisplayContainer) {
        val current = this.container
        if (current !== ob) {
            if (current != null) {
                this.detachChildren()
                this.onContainerDetached()
            }

            this.container = ob
            if (this.attached) {
                if (ob.children.size != 0) {
                    this.onBeforeAttach()
                    this.attachChildren()
                }
            }
        }
    }

    /**
     * Order: detach, dispose children, then onDisposed, dispose and onDispose, then leave the
     * parent; disposed is set last, so the hooks still read false.
     */
    open fun dispose2() {
        if (this.attached) {
            this.detach()
        }

        this.removeAllChildren()
        this.onDisposed()
        this.dispose()
        this.onDispose()
        val p = this.parent
        if (p != null) {
            p.removeChild2(this)
            this.parent = null
        }

        this.disposed = true
    }

    companion object {
        /**
         * This part's cache is always cleared, wherever the walk starts.
         */
        private fun invalidateRecursive(lp: LandscapePart) {
            lp.cachedScale = Float.NaN
            lp.scaleCacheValid = false
            val list = lp.children
            for (i in 0 until list.size) {
                val c = list[i]
                // Only descendants that inherit (NaN own scale) are cleared. A child with its own
                // scale stops the walk, because its subtree takes the scale from it rather than
                // from above.
                if (c.ownScale.isNaN()) {
                    invalidateRecursive(c)
                }
            }

        }
    }
}
