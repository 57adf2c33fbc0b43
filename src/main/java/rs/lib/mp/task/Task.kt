package rs.lib.mp.task

import core.Logger
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal

/**
 * A piece of work that starts once and finishes once: with success, an error or a cancel.
 *
 * A task may hold children. Children added "parallel" start with the parent; a "successive" child
 * starts when every child added before it has finished. The parent runs its own doRun after
 * the children; it finishes when its work and all its children are done. A child's error finishes
 * the parent with that error, unless the child was added with ignoreError.
 */
open class Task {
    var name: String? = null
    @get:JvmName("errorValue")
    var error: RsError? = null
        protected set

    fun getError(): RsError? = error
    var isStarted = false
        private set
    @get:JvmName("isRunningValue")
    var isRunning = false
        private set

    fun isRunning(): Boolean = isRunning
    @get:JvmName("isFinishedValue")
    var isFinished = false
        private set

    fun isFinished(): Boolean = isFinished
    @get:JvmName("isCancelledValue")
    var isCancelled = false
        private set

    fun isCancelled(): Boolean = isCancelled

    val isSuccess: Boolean
        get() = isFinished && !isCancelled && error == null

    @JvmName("isSuccessNow")
    fun isSuccess(): Boolean = isSuccess

    val onStartSignal = Signal<TaskEvent>()
    @JvmField
    val onFinishSignal = Signal<TaskEvent>()
    val onProgressSignal = Signal<TaskEvent>()

    /** Tells that [label] changed. */
    val onLabelChangeSignal = Signal<TaskEvent>()

    /** What the task does, to show to the user (e.g. "Loading weather"); null for none. */
    @get:JvmName("labelValue")
    var label: String? = null
        set(value) {
            if (field == value) return
            field = value
            onLabelChangeSignal.dispatch(TaskEvent(EVENT_LABEL, this))
        }

    fun getLabel(): String? = label

    /**
     * When true, a child's error does not finish the task: the error is held in [error] and
     * reported on [onErrorSignal], and the task runs on until the event's resolver retries it
     * (see [retryAfterError]), accepts the error (the task then finishes with it) or cancels it.
     * (Its JVM accessors have names of their own: TextureLoadTask has a flag of the same JVM name.)
     */
    @set:JvmName("setRetryAfterErrorHeld")
    @get:JvmName("isRetryAfterErrorHeld")
    var isUserCanRetryAfterError = false

    /** Dispatched when an error is held for a decision (see [isUserCanRetryAfterError]). */
    val onErrorSignal = Signal<TaskEvent>()

    var onFinishCallback: Callback? = null
    var onFinishCallbackFun: ((TaskEvent) -> Unit)? = null

    private class Child(val task: Task, val ignoreError: Boolean, val successive: Boolean)

    private val childList = ArrayList<Child>()
    private var ownWorkDone = false
    /**
     * True while doInit runs: children added then start with the others in doStart, so doInit
     * may also start a child itself.
     */
    private var initializing = false

    @get:JvmName("childrenValue")
    val children: List<Task>
        get() = childList.map { it.task }

    fun getChildren(): List<Task> = children

    private var progressable = true

    /** Whether the task's progress counts in the progress its parent shows (a preload may not). */
    fun isProgressable(): Boolean = progressable

    fun setProgressable(value: Boolean) {
        progressable = value
    }

    @JvmName("setTaskName")
    fun setName(name: String?) {
        this.name = name
    }

    fun hasName(): Boolean = name != null

    @JvmName("setOnFinishCallbackFunction")
    fun setOnFinishCallbackFun(f: ((TaskEvent) -> Unit)?) {
        onFinishCallbackFun = f
    }

    /**
     * How a child added without a mode runs: PARALLEL here, SUCCESSIVE in a serial task.
     */
    protected open val defaultChildMode: String
        get() = PARALLEL

    @JvmOverloads
    open fun add(task: Task, ignoreError: Boolean = false, mode: String? = null) {
        check(!isFinished) { "Task.add(), task is finished, name=$name" }
        val child = Child(task, ignoreError, (mode ?: defaultChildMode) == SUCCESSIVE)
        childList.add(child)
        task.onFinishSignal.add { onChildFinish(child) }
        if (isRunning && !initializing) startReadyChildren()
    }

    /**
     * Drops a child: the task no longer waits for it nor hears its finish.
     */
    open fun remove(task: Task) {
        childList.removeAll { it.task === task }
        checkComplete()
    }

    fun removeChild(task: Task) = remove(task)

    fun start() {
        check(!isStarted) { "Task.start(), task is already started, name=$name" }
        isStarted = true
        isRunning = true
        initializing = true
        try {
            doInit()
        } finally {
            initializing = false
        }
        onStartSignal.dispatch(TaskEvent(EVENT_START, this))
        if (isFinished) return
        doStart()
    }

    /**
     * Called once at start, before the children start: the place to add them.
     */
    protected open fun doInit() {
    }

    /**
     * Starts the children, then runs the task's own work.
     */
    protected open fun doStart() {
        startReadyChildren()
        if (isFinished) return
        doRun()
        if (isFinished) return
        if (isManual()) return
        ownWorkDone = true
        checkComplete()
    }

    /**
     * The task's own work. A task that finishes later (on a callback) returns true from isManual
     * and calls done() or errorFinish() itself.
     */
    protected open fun doRun() {
    }

    protected open fun isManual(): Boolean = false

    /** False for a task that only waits for children started elsewhere. */
    protected open fun startsChildren(): Boolean = true

    private fun startReadyChildren() {
        for (child in childList.toList()) {
            val i = childList.indexOf(child)
            if (i < 0 || child.task.isStarted) continue
            if (!startsChildren()) continue
            if (child.successive && childList.subList(0, i).any { !it.task.isFinished }) return
            child.task.start()
            if (isFinished) return
        }
    }

    private fun onChildFinish(child: Child) {
        if (child !in childList) return
        if (isFinished || isCancelled) return
        val e = child.task.error
        if (e != null && !child.ignoreError) {
            if (isUserCanRetryAfterError && !child.task.isCancelled) holdError(e) else errorFinish(e)
            return
        }
        if (!isRunning) return
        startReadyChildren()
        checkComplete()
    }

    private fun checkComplete() {
        if (isFinished || !ownWorkDone) return
        if (childList.any { !it.task.isFinished }) return
        finish()
    }

    /**
     * Marks the task's own work done; the task finishes as soon as its children have too.
     */
    fun done() {
        if (isFinished) return
        ownWorkDone = true
        checkComplete()
    }

    /**
     * Keeps running with [e] held and asks for a decision: resolve(isOk = true) starts the work
     * again, resolve(cancelled = true) cancels, anything else finishes with the error.
     */
    private fun holdError(e: RsError) {
        Logger.warn("Task error held for retry, name=$name, error=$e")
        error = e
        val event = TaskEvent(EVENT_ERROR, this)
        event.resolver = TaskEvent.Resolver { isOk, cancelled ->
            if (isFinished || error == null) return@Resolver
            when {
                cancelled -> cancel()
                isOk -> retryAfterError(true)
                else -> finish()
            }
        }
        onErrorSignal.dispatch(event)
    }

    /**
     * Starts the work again after a held error; [manual] when the user asked for it. A task that
     * allows retries overrides this; the default finishes with the held error.
     */
    protected open fun retryAfterError(manual: Boolean) {
        finish()
    }

    fun errorFinish(e: RsError) {
        if (isFinished) return
        Logger.warn("Task.errorFinish(), name=$name, error=$e")
        error = e
        isRunning = false
        childList.forEach { if (!it.task.isFinished && it.task.isStarted) it.task.cancel() }
        if (isFinished) return
        finish()
    }

    private var units = 0f
    private var totalUnits = 0

    /** Work done so far, in the units of getTotalUnits(). */
    fun getUnits(): Float = units

    /** The whole work in units; 0 when not known, -1 when the size is unknown. */
    fun getTotalUnits(): Int = totalUnits

    /**
     * Records how far the work has come and tells the progress listeners.
     */
    fun progress(units: Int, totalUnits: Int) {
        if (isFinished) return
        this.units = units.toFloat()
        this.totalUnits = totalUnits
        onProgressSignal.dispatch(TaskEvent(EVENT_PROGRESS, this))
    }

    fun cancel() {
        if (isFinished) return
        isCancelled = true
        childList.forEach { if (!it.task.isFinished) it.task.cancel() }
        doCancel()
        finish()
    }

    protected open fun doCancel() {
    }

    /**
     * Frees what the task holds (e.g. a result it owns); a second call does nothing.
     */
    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        doDispose()
    }

    var isDisposed = false
        private set

    protected open fun doDispose() {
    }

    protected open fun doFinish(e: TaskEvent) {
    }

    private fun finish() {
        isFinished = true
        isRunning = false
        val event = TaskEvent(EVENT_FINISH, this)
        doFinish(event)
        onFinishCallback?.onFinish(event)
        onFinishCallbackFun?.invoke(event)
        onFinishSignal.dispatch(event)
    }

    fun interface Callback {
        fun onFinish(event: TaskEvent)
    }

    /** A [Callback] under the name callers of the task use. */
    fun interface FinishCallback : Callback

    /** A [Callback] as the editor's tasks name it. */
    fun interface OnFinishListener : Callback

    /** A [Callback] as the window's tasks name it. */
    fun interface FinishListener : Callback

    companion object {
        const val PARALLEL = "parallel"
        const val SUCCESSIVE = "successive"
        const val EVENT_START = "start"
        const val EVENT_FINISH = "finish"
        const val EVENT_PROGRESS = "progress"
        const val EVENT_ERROR = "error"
        const val EVENT_LABEL = "label"
    }
}
