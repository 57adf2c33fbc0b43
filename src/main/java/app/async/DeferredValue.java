/*
 * One-shot holder that blocks readers until a value is set and hands that value to callbacks.
 * Callbacks added before resolve are queued and run together on a ThreadUtils.run task once
 * resolve is called; callbacks added afterwards each get their own task. Resolution is tracked by
 * the latch rather than by the value, so resolving with null still counts and releases get. Only
 * the first resolve takes effect.
 */
package app.async;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;

import threads.ThreadUtils;

public class DeferredValue implements Deferred {
    private Object value;
    private Collection callbacks;

    private final CountDownLatch latch = new CountDownLatch(1);

    /**
     * Synchronized with resolve, so a callback is either queued before resolve reads the queue or
     * sees the deferred as resolved; it is never dropped between the two.
     */
    public synchronized void addCallback(final ResultCallback callback) {
        if (isResolved()) {
            ThreadUtils.run(new Runnable() {
                @Override
                public void run() {
                    callback.accept(value);
                }
            });
        } else {
            // The list is created lazily, so a deferred that never gets a callback before
            // resolving allocates nothing.
            if (callbacks == null) callbacks = new LinkedList();
            callbacks.add(callback);
        }
    }

    public synchronized void resolve(final Object value) {
        // Later calls are ignored, so the first value wins and callbacks never fire twice.
        if (isResolved()) return;
        this.value = value;
        // The value is stored before the countdown, so a thread released from get reads the new
        // value.
        latch.countDown();
        if (callbacks != null) {
            ThreadUtils.run(new Runnable() {
                @Override
                public void run() {
                    for (ResultCallback callback : (Collection<ResultCallback>) callbacks) {
                        callback.accept(value);
                    }
                    callbacks = null;
                }
            });
        }
    }

    public boolean isResolved() {
        // Reads the latch without waiting, so a pending interrupt stays set.
        return latch.getCount() == 0L;
    }

    @Override
    public Object get() {
        boolean interrupted = false;
        while (true) {
            try {
                // Blocks until resolve; an interrupt is kept and set again once the value is
                // there, so the caller still sees it.
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        return value;
    }
}
