package core

import dispatch.TaskDispatcher
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadManager
import rs.lib.mp.thread.ThreadQueue
import timer.Scheduler

/**
 * The program's clock and its thread lookups.
 */
object Clock {
    /**
     * The current time in milliseconds since the epoch.
     */
    @JvmStatic
    fun time(): Long = System.currentTimeMillis()

    @JvmStatic
    fun now(): Long = time()

    @JvmStatic
    fun currentTimeMillis(): Long = time()

    @JvmStatic
    fun currentTime(): Long = time()

    /** Runs actions later on the calling thread's controller (see thread()). */
    @JvmStatic
    fun getScheduler(): Scheduler = Scheduler(thread())

    /** The clock itself, for callers that ask for an instance. */
    @JvmStatic
    fun getInstance(): Clock = this

    @JvmStatic
    fun getDefault(): Clock = this

    /** Brings what the clock's thread has queued up to date before the time is read. */
    fun update() = flush()

    /**
     * Runs at once what has been posted to the calling thread's queue, so the state those actions
     * change is current for what follows.
     */
    fun flush() = thread().getQueue().flush()

    /** The queue of the current thread: its lambdas run when the thread flushes it. */
    fun queue(): ThreadQueue = thread().getQueue()

    /** The main thread's queue: what is added to it runs on the main thread's next turn. */
    @JvmStatic
    fun mainQueue(): ThreadQueue {
        val main = MainThread.getInstance()
        main.post { main.release() }
        return main.getQueue()
    }

    /** Runs [action] on the current thread's next turn. */
    fun schedule(action: Runnable) = getScheduler().schedule { action.run() }

    @JvmStatic
    fun getMainThreadController(): ThreadController = mainThreadController()

    @JvmStatic
    fun nowMillis(): Long = time()

    private val backgroundDispatcher by lazy {
        val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "Clock.dispatcher").apply { isDaemon = true } }
        TaskDispatcher { work -> executor.execute(work) }
    }

    /**
     * The dispatcher that runs background work (DispatchedTask) on one worker thread, in order.
     */
    private val coroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Default) }

    /** The program-wide coroutine scope; a failing coroutine does not cancel the others. */
    @JvmStatic
    fun scope(): CoroutineScope = coroutineScope

    @JvmStatic
    fun getDispatcher(): TaskDispatcher = backgroundDispatcher

    @JvmStatic
    val taskDispatcher: TaskDispatcher
        get() = backgroundDispatcher

    /**
     * The controller of the calling thread, which asserts that later calls come from that thread;
     * null on a thread that no controller runs.
     */
    @JvmStatic
    fun threadChecker(): ThreadController? = ThreadManager.current()

    /**
     * The controller of the calling thread; the main thread's when no controller runs this one.
     */
    @JvmStatic
    fun thread(): ThreadController = ThreadManager.current() ?: MainThread.getInstance()

    @JvmStatic
    fun getThreadController(): ThreadController = thread()

    /** The controller of the calling thread, as thread(); its post runs work after the current. */
    fun instance(): ThreadController = thread()

    /** The same controller, as the callers that hand work to the clock's dispatcher name it. */
    fun dispatcher(): ThreadController = thread()

    @JvmStatic
    fun getThread(): ThreadController = thread()

    @JvmStatic
    fun threadController(): ThreadController = thread()

    /** The controller of the calling thread, as a property. */
    val threadController: ThreadController
        @JvmName("threadControllerValue") get() = thread()

    @JvmStatic
    fun current(): ThreadController = thread()

    @JvmStatic
    fun currentTimeMs(): Long = System.currentTimeMillis()

    /**
     * An id of the calling thread, to key what belongs to one thread (e.g. its stage).
     */
    @JvmStatic
    fun id(): Long = Thread.currentThread().id

    @JvmStatic
    fun currentThreadController(): ThreadController? = ThreadManager.current()

    @JvmStatic
    fun mainThreadController(): ThreadController = MainThread.getInstance()

    @JvmStatic
    fun getMainThread(): ThreadController = MainThread.getInstance()

    /** The main thread itself (as [MainThread], which can also wait for the thread to go idle). */
    @JvmStatic
    fun mainThread(): MainThread = MainThread.getInstance()

    /** The controller of the main thread, where the model lives. */
    fun get(): ThreadController = getMainThread()

    /**
     * The controller of the GL render thread, set by the surface that runs it; the main thread
     * until then.
     */
    @JvmStatic
    var renderThreadController: ThreadController? = null

    @JvmStatic
    fun renderThread(): ThreadController = renderThreadController ?: mainThreadController()
}
