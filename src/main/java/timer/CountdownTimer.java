package timer;

import android.os.SystemClock;
import core.MainThread;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.thread.ThreadManager;

/**
 * Ticks every interval milliseconds on the thread that started it, repeatCount times (0: until
 * stopped), then stops and dispatches onFinishSignal. The ticks are posted to that thread's
 * controller, so they follow its clock (the main looper's on the main thread).
 * <p>
 * The tick signal is known to callers as onTick, event, signal and tick.
 */
public class CountdownTimer {
    private long interval;
    private final int repeatCount;
    private int count;
    private boolean running;
    private boolean enabled = true;
    private ThreadController controller;
    private long lastTime;
    private long elapsed;
    private long startTime;
    private long stopTime;
    private boolean ticking = true;
    private long pendingDelay;
    private long scheduledAt;

    public final Signal<Object> onTick = new Signal<>();
    public final Signal<Object> onFinishSignal = new Signal<>();

    private final Function0<Unit> fire = () -> {
        onFire();
        return Unit.INSTANCE;
    };

    public CountdownTimer(long interval) {
        this(interval, 0);
    }

    public CountdownTimer(long interval, int repeatCount) {
        this.interval = interval;
        this.repeatCount = repeatCount;
    }

    public Signal<Object> getEvent() {
        return onTick;
    }

    public Signal<Object> getEvents() {
        return onTick;
    }

    public Signal<Object> getTickSignal() {
        return onTick;
    }

    public Signal<Object> getSignal() {
        return onTick;
    }

    public Signal<Object> getTick() {
        return onTick;
    }

    public long getInterval() {
        return interval;
    }

    /**
     * Changes the interval; a running timer counts the new interval from now.
     */
    public void setInterval(long value) {
        if (interval == value) return;
        interval = value;
        if (running) {
            cancelPending();
            schedule();
        }
    }

    public long getDelay() {
        return interval;
    }

    public void setDelay(long value) {
        setInterval(value);
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    /**
     * Ticks so far since the start or the last reset.
     */
    public int getCount() {
        return count;
    }

    public int getCurrentCount() {
        return count;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean value) {
        if (value) start();
        else stop();
    }

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * A disabled timer keeps its schedule but dispatches no ticks.
     */
    public void setEnabled(boolean value) {
        enabled = value;
    }

    public void start() {
        if (running) return;
        running = true;
        if (repeatCount > 0 && count >= repeatCount) count = 0;
        lastTime = SystemClock.uptimeMillis();
        startTime = lastTime;
        elapsed = 0;
        schedule();
    }

    /**
     * The milliseconds between the last tick and the one before it (or the start), on the uptime
     * clock that the thread's looper follows; 0 before the first tick.
     */
    public long elapsedTime() {
        return elapsed;
    }

    /**
     * The milliseconds since the timer started (on the uptime clock); it goes on growing until the
     * next start.
     */
    public long getElapsed() {
        return running ? SystemClock.uptimeMillis() - startTime : stopTime - startTime;
    }

    /** The same as stop(). */
    public void cancel() {
        stop();
    }

    public void stop() {
        if (!running) return;
        stopTime = SystemClock.uptimeMillis();
        running = false;
        cancelPending();
    }

    /** Lets a paused countdown go on (setTicking(true)). */
    public void resume() {
        setTicking(true);
    }

    /**
     * Clears the tick count and stops a running timer, dropping its pending tick; start() begins
     * a new countdown.
     */
    public void reset() {
        count = 0;
        stop();
    }

    /** Starts the countdown over with a new [interval] (ms), counting from 0. */
    public void reset(long interval) {
        stop();
        this.interval = interval;
        count = 0;
        start();
    }

    private String phase;

    /** A label the owner keeps with the countdown (e.g. which step of a cycle it times). */
    public String getPhase() {
        return phase;
    }

    public void setPhase(String value) {
        phase = value;
    }

    public void dispose() {
        stop();
        onTick.clear();
        onFinishSignal.clear();
    }

    private void schedule() {
        ThreadController c = ThreadManager.current();
        controller = c != null ? c : MainThread.getInstance();
        post(interval);
    }

    private void post(long delay) {
        pendingDelay = delay;
        scheduledAt = SystemClock.uptimeMillis();
        if (ticking) controller.postDelayed(fire, delay);
    }

    /**
     * Pauses (false) or resumes (true) the countdown; a running timer resumes with the time that
     * was left when it paused.
     */
    public void setTicking(boolean value) {
        if (ticking == value) return;
        if (running && !value) {
            pendingDelay = Math.max(0L, pendingDelay - (SystemClock.uptimeMillis() - scheduledAt));
            cancelPending();
        }
        ticking = value;
        if (running && value) post(pendingDelay);
    }

    public boolean isTicking() {
        return ticking;
    }

    private void cancelPending() {
        if (controller != null) controller.removeCallbacks(fire);
    }

    /**
     * Milliseconds between the previous tick (or the start) and the current one.
     */
    public long getDelta() {
        return elapsed;
    }

    private void onFire() {
        if (!running) return;
        count++;
        long now = SystemClock.uptimeMillis();
        elapsed = now - lastTime;
        lastTime = now;
        if (enabled) onTick.dispatch(new Event("tick"));
        if (!running) return;
        if (repeatCount > 0 && count >= repeatCount) {
            running = false;
            stopTime = now;
            onFinishSignal.dispatch(new Event("finish"));
            return;
        }
        // A tick listener may have changed the interval, which already posted the next tick.
        cancelPending();
        post(interval);
    }
}
