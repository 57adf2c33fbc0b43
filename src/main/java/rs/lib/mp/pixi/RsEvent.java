package rs.lib.mp.pixi;

import rs.lib.mp.event.Event;

/**
 * An event that the host hands to the stage (pointer, key); dispatchRsEvent routes it.
 */
public class RsEvent extends Event {
    public RsEvent(String type) {
        super(type);
    }
}
