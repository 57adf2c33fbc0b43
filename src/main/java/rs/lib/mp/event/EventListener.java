package rs.lib.mp.event;

/**
 * Hears the events of a signal. Java, so that Kotlin listeners may take the event as nullable or
 * not (both forms occur).
 */
@FunctionalInterface
public interface EventListener<T> {
    void onEvent(T event);
}
