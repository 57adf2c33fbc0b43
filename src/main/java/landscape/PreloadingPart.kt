/*
 * Shows a sprite tree loaded from disk as child content while the part is attached and isReady
 * reports true, and removes it when either stops holding. updateLoadState compares isReady with
 * the last value it saw. A change to ready either starts a one-time SpriteTreeDiskLoadTask or, if
 * that task already finished without error, builds the content at once. When the load finishes
 * later, its callback adds the content only if the part is still attached and ready. Subclasses
 * supply the readiness test, the content factory and the hooks around adding and removing.
 */
package landscape

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

abstract class PreloadingPart(private val filePath: String, debugName: String, task: String): LandscapePart(debugName, task) {
    /**
     * Created once by startPreload and kept for later re-adds; on disposal it is cancelled if
     * still running, then disposed.
     */
    private var preloadTask3: SpriteTreeLoadTask? = null
    private var wasActive = false
    protected var content: DisplayContainer? = null
    var scale = 1f

    override fun onDisposed() {
        preloadTask3?.let {
            if (it.isRunning) {
                it.cancel()
            }
            it.dispose()
        }
    }

    protected fun updateLoadState() {
        val active = isReady()
        // Acting only on transitions keeps addContent's require(content == null) from failing on
        // repeated calls.
        if (wasActive == active) {
            return
        }
        wasActive = active

        if (!active) {
         removeContent()
         return
        }
        tryAddContent()
    }

    override fun onAttachShallow() {
        updateLoadState()
    }

    override fun onDetachShallow() {
        if (wasActive) {
            wasActive = false
            removeContent()
        }
    }

    private fun tryAddContent() {
        val preloadTask3 = preloadTask3
        if (preloadTask3 == null) {
            startPreload()
            return
        }
        if (preloadTask3.isRunning) {
            return
        }
        if (preloadTask3.error != null) {
            return
        }

        addContent()
    }

    private fun addContent() {
        require(content == null)
        val spriteTree = checkNotNull(preloadTask3!!.spriteTree)
        require(isReady())
        val content = createContent(spriteTree)
        this.content = content
        getContainer().addChild(content)
        onContentAdded()
    }

    private fun startPreload() {
        if (preloadTask3 != null) {
            return
        }
        val task = SpriteTreeDiskLoadTask(renderer, filePath, 4)
        task.onFinishCallback = preloadListener
        preloadTask3 = task
        task.start()
    }

    private val preloadListener = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            // Content is skipped if the load was cancelled, or if the part was detached or became
            // unready meanwhile; a later transition back to ready adds it through tryAddContent.
            if (preloadTask3!!.isCancelled) {
                return
            }
            if (!attached) return
            if (!isReady()) return
            // A failed preload leaves the content absent, as in tryAddContent.
            if (preloadTask3!!.error != null) return
            addContent()
        }
    }

    private fun removeContent() {
        val content = this.content ?: return
        onContentRemoved()
        val parent = checkNotNull(content.parent)
        parent.removeChild(content)
        this.content = null
    }

    protected abstract fun isReady(): Boolean

    abstract protected fun onContentAdded()

    abstract protected fun onContentRemoved()

    abstract protected fun createContent(spriteTree: SpriteTree): DisplayContainer
}
