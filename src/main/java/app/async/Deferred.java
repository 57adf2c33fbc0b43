/*
 * Contract for a value that arrives later: register a callback for it or block on get until it
 * exists.
 */
package app.async;

public interface Deferred {
    void addCallback(ResultCallback callback);

    Object get();
}
