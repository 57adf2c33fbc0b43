package core

import android.content.Context
import android.os.Handler
import android.os.Looper
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadManager
import rs.lib.mp.thread.ThreadQueue

/**
 * The Android main thread as a ThreadController, and the application context that the program
 * hands it at start.
 */
class MainThread private constructor() : ThreadController() {
    private val handler = Handler(Looper.getMainLooper())
    private val queue = ThreadQueue(this)
    private val onTick = Signal<Any?>()
    private val runnables = HashMap<() -> Unit, MutableList<Runnable>>()

    fun getContext(): Context = ContextHolder.getContext()

    /** The main looper's handler, for posting Runnables. */
    fun getHandler(): Handler = handler

    /** This thread's controller (for assertThread() and posts). */
    fun getMainThread(): MainThread = this

    fun thread(): ThreadController = this

    /** Functions waiting for the main thread's work to finish. */
    val eventLoop = EventLoop()

    class EventLoop {
        private val finishListeners = ArrayList<() -> Unit>()

        fun addFinishListener(f: () -> Unit) {
            finishListeners.add(f)
        }

        fun removeFinishListener(f: () -> Unit) {
            finishListeners.remove(f)
        }
    }

    /** This thread as its ThreadController. */
    val controller: ThreadController
        get() = this

    fun getThreadController(): ThreadController = this

    override fun getThread(): Thread = Looper.getMainLooper().thread

    override fun getOnTick(): Signal<Any?> = onTick

    override fun getQueue(): ThreadQueue = queue

    override fun dispose() {
        setDisposed(true)
        queue.dispose()
        handler.removeCallbacksAndMessages(null)
    }

    override fun removeCallbacks(lambda: () -> Unit) {
        synchronized(runnables) { runnables.remove(lambda) }?.forEach { handler.removeCallbacks(it) }
    }

    override fun postDelayed(lambda: () -> Unit, l: Long) {
        if (isDisposed()) return
        val runnable = object : Runnable {
            override fun run() {
                synchronized(runnables) { runnables[lambda]?.remove(this) }
                lambda()
            }
        }
        synchronized(runnables) { runnables.getOrPut(lambda) { ArrayList() }.add(runnable) }
        handler.postDelayed(runnable, l)
    }

    /** Runs [lambda] once the main thread has no more messages to handle (is idle). */
    fun postIdle(lambda: () -> Unit) {
        if (isDisposed()) return
        handler.looper.queue.addIdleHandler {
            if (!isDisposed()) lambda()
            false
        }
    }

    override fun post(lambda: () -> Unit) {
        postDelayed(lambda, 0)
    }

    override fun runOrPost(lambda: () -> Unit) {
        if (isCurrentThread()) lambda() else post(lambda)
    }

    /** Runs the lambdas held in the queue now. */
    fun release() {
        queue.flush()
    }

    /**
     * Runs the queued lambdas and tells the tick listeners.
     */
    override fun tick() {
        queue.flush()
        onTick.dispatch(null)
    }

    companion object {
        private val mainThread by lazy { MainThread().also { ThreadManager.register(it, it.getThread()) } }

        @JvmStatic
        fun getInstance(): MainThread = mainThread

        @JvmStatic
        fun get(): MainThread = mainThread

        /** The main thread a headless run drives itself ([base.MainThread.instance]); null in the app. */
        @JvmStatic
        val current: MainThread?
            get() = base.MainThread.instance

        @get:JvmName("instanceValue")
        val instance: MainThread
            get() = mainThread

        /** The platform the program runs on: platform.get().context is its application context. */
        @JvmField
        val platform: java.util.function.Supplier<Platform> = java.util.function.Supplier { Platform }
    }

    object Platform {
        val context: Context
            get() = ContextHolder.getContext()
    }
}
