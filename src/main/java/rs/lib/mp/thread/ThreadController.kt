package rs.lib.mp.thread

import android.os.Looper
import rs.lib.mp.event.Signal

/**
 * Runs work on one thread: posted lambdas, delayed callbacks and a tick signal.
 */
abstract class ThreadController {
    private val thread: Thread = Thread.currentThread()
    private var disposed = false

    open fun getThread(): Thread = thread

    fun isCurrentThread(): Boolean = Thread.currentThread() == getThread()

    fun isDisposed(): Boolean = disposed

    fun setDisposed(value: Boolean) {
        disposed = value
    }

    fun assertThread() {
        if (!disposed && !isCurrentThread()) {
            throw RuntimeException("Bad thread, thread=" + Thread.currentThread() + ", expected=" + getThread())
        }
    }

    private val frames by lazy { FrameController(this) }

    /** Asks this thread for frames, see FrameController. */
    fun getFrameController(): FrameController = frames

    /** The thread's frame loop, as the renderer's callers name it. */
    fun renderLoop(): FrameController = frames

    /** Asks a sleeping thread for one more frame, so that its posted work and ticks run. */
    fun wakeUp() = frames.requestFrame()

    /** Queues [runnable] to run on this controller's thread, as post. */
    fun queueEvent(runnable: Runnable) = post { runnable.run() }

    /** Queues [lambda] to run after the next frame's interval (FrameController.FRAME_MS). */
    fun postLater(lambda: () -> Unit) = postDelayed(lambda, FrameController.FRAME_MS)

    fun check() = assertThread()

    /** Runs [lambda] now when called on this thread, else queues it there. */
    fun execute(lambda: () -> Unit) = runOrPost(lambda)

    /** Throws when called on the Android main thread (work that must run in the background). */
    fun requireNotMain() {
        if (Thread.currentThread() === Looper.getMainLooper().thread) {
            throw RuntimeException("Must not run on the main thread")
        }
    }

    fun checkThread() = assertThread()

    /**
     * Queues the lambda to run on this controller's thread.
     */
    /** Runs [lambda] later on this thread (as [post]). */
    fun postRunnable(lambda: () -> Unit) = post(lambda)

    open fun post(lambda: () -> Unit) {
        getQueue().add(lambda)
    }

    fun post(runnable: Runnable) {
        val lambda: () -> Unit = { runnable.run() }
        post(lambda)
    }

    fun postLambda(lambda: () -> Unit) = post(lambda)

    /** Runs [lambda] once, on this thread's next turn (as [post]). */
    fun addListener(lambda: () -> Unit) = post(lambda)

    /** Queues [lambda] to run on this thread (as [post]). */
    fun submit(lambda: () -> Unit) = post(lambda)

    /** Disposes the controller; queued: after the work already posted (see AbstractGLThreadController). */
    open fun dispose(queued: Boolean) = dispose()

    /** Queues [lambda] to run on this thread after what is queued now. */
    fun runLater(lambda: () -> Unit) = post(lambda)

    fun postAction(action: core.Action) = post { action.run() }

    /** The queue of work due on this thread; tick() runs what is due now. */
    fun getTimerQueue(): ThreadQueue = getQueue()

    /** Queues [lambda] to run on this thread. */
    fun enqueue(lambda: () -> Unit) = post(lambda)

    fun enqueue(runnable: Runnable) = post(runnable)

    fun invokeLater(lambda: () -> Unit) = post(lambda)

    abstract fun getOnTick(): Signal<Any?>

    abstract fun getQueue(): ThreadQueue

    abstract fun dispose()

    /** The timer that asks the thread for frames. */
    fun getRenderTimer(): FrameController = frames

    abstract fun removeCallbacks(lambda: () -> Unit)

    abstract fun postDelayed(lambda: () -> Unit, l: Long)

    /** Runs [lambda] on this thread after [delay] ms. */
    fun schedule(lambda: () -> Unit, delay: Long) = postDelayed(lambda, delay)

    abstract fun runOrPost(lambda: () -> Unit)

    abstract fun tick()

    /**
     * Called by a renderer on its thread after each frame: runs what was posted meanwhile.
     */
    fun onFrameRendered() = tick()

    /** Runs what was posted and not yet run: now on this thread, from another at this thread's next turn. */
    fun runPending() = if (isCurrentThread()) getQueue().flush() else runOrPost { getQueue().flush() }

    companion object {
        /** The thread registry (ThreadController.getInstance().getMainThread()). */
        @JvmStatic
        fun getInstance(): ThreadManager = ThreadManager
    }
}
