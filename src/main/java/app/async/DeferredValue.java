package app.async;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import threads.ThreadUtils;

public class DeferredValue implements Deferred {
    private Object value;
    private Collection callbacks;

    /**
     * Counted down once, by the first resolve; a zero count is what marks this value as resolved.
     */
    private final CountDownLatch latch = new CountDownLatch(1);

    public synchronized void addCallback(final ResultCallback callback) {
        // Once resolved, the callback goes through ThreadUtils.run instead of being called inline.
        if (isResolved()) {
            ThreadUtils.run(new Runnable() {
                @Override
                public void run() {
                    callback.accept(value);
                }
            });
        } else {
            if (callbacks == null) callbacks = new LinkedList();
            callbacks.add(callback);
        }
    }

    public synchronized void resolve(final Object value) {
        // Only the first resolve counts; later values are ignored.
        if (isResolved()) return;
        this.value = value;
        // The value is stored before the latch opens, so get() returning after await sees it.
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
        while (true) {
            try {
                // A zero wait only polls the latch; an interrupt is swallowed and the poll
                // retried.
                return latch.await(0L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) { }
        }
    }

    @Override
    public Object get() {
        while (true) {
            try {
                // Blocks until resolve; interrupts are swallowed, so this never returns before a
                // value is set.
                latch.await();
                break;
            } catch (InterruptedException ignored) { }
        }
        return value;
    }
}
