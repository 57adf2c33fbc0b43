/*
 * Static helpers that hand out copy-on-write lists for listener and callback registries and read
 * the calling thread's id.
 */
package app.concurrent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ConcurrentUtils {
    public static final List newListenerList() {
        return newCallbackList();
    }

    public static final List newCallbackList() {
        return new CopyOnWriteArrayList();
    }

    public static final long currentThreadId() {
        return Thread.currentThread().getId();
    }

}
