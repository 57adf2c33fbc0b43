/*
 * A main-thread stack of navigation entries held in a linked list, with the top at the end. push
 * ignores an item equal to the current top, so consecutive duplicates never stack up. pop removes
 * the top and dispatches a PopEvent on changes carrying the new top, or null once the stack is
 * empty. peekBottom and removeBottom give access to the oldest entry.
 */
package app.main;

import java.util.LinkedList;
import java.util.List;

import app.values.RewardState;

import core.Logger;

import app.thread.ThreadCheck;

import app.util.Assertions;

import rs.lib.mp.event.Event;

public class BackStack {
    private List items = new LinkedList();
    public RewardState changes = new RewardState();

    /**
     * Entries compare by key alone; subclasses narrow equality further.
     */
    public abstract static class BackStackItem {
        public String key;

        public BackStackItem(String id) {
            this.key = id;
        }

        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (this == o) {
                return true;
            }
            return this.key.equals(((BackStackItem) o).key);
        }

        public String toString() {
            return this.key;
        }
    }

    /**
     * Its key is always "location", so two location entries are equal only when their location ids
     * also match.
     */
    public static class LocationItem extends BackStackItem {

        public String locationId;


        public LocationItem(String locationId) {
            super("location");
            Assertions.assertNotNull(locationId, "locationId can't be null");
            this.locationId = locationId;
        }

        public boolean equals(Object o) {
            if (!super.equals(o)) {
                return false;
            }
            // Needed because super.equals only compares keys, and another item type could share
            // the "location" key.
            if (!(o instanceof LocationItem)) {
                return false;
            }
            return this.locationId.equals(((LocationItem) o).locationId);
        }

        public String toString() {
            return super.toString() + String.format(", location=%s", this.locationId);
        }
    }

    /**
     * Carries the entry left on top after a pop, or null when the pop emptied the stack.
     */
    public static class PopEvent extends Event {
        public BackStackItem item;

        public PopEvent(BackStackItem item) {
            super(Event.Companion.defaultType());
            this.item = item;
        }
    }

    public void clear() {
        ThreadCheck.assertMainThread();
        Logger.info("YoBackStack", "clear");
        this.items.clear();
    }

    /**
     * Returns the top entry, or null on an empty stack.
     */
    public BackStackItem peek() {
        if (this.items.isEmpty()) {
            return null;
        }
        return (BackStackItem) this.items.get(this.items.size() - 1);
    }

    /**
     * The first item pushed; null on an empty stack.
     */
    public BackStackItem peekBottom() {
        if (this.items.isEmpty()) {
            return null;
        }
        return (BackStackItem) this.items.get(0);
    }

    public boolean isEmpty() {
        return this.items.isEmpty();
    }

    /**
     * Returns false and dispatches nothing on an empty stack; otherwise it removes the top and
     * notifies listeners.
     */
    public boolean pop() {
        ThreadCheck.assertMainThread();
        Logger.infoFormat("YoBackStack", "popItem: count=%d", this.items.size());
        if (this.items.isEmpty()) {
            return false;
        }
        List list = this.items;
        list.remove(list.size() - 1);
        // The event carries the entry now on top, not the one removed: popping [A, B] sends A, and
        // popping [A] sends null.
        BackStackItem backStackItem = null;
        if (!this.items.isEmpty()) {
            List list2 = this.items;
            backStackItem = (BackStackItem) list2.get(list2.size() - 1);
        }
        PopEvent popEvent = new PopEvent(backStackItem);
        this.changes.dispatch(popEvent);
        return true;
    }

    public void push(BackStackItem item) {
        ThreadCheck.assertMainThread();
        int size = this.items.size();
        Logger.infoFormat("YoBackStack", "putItem: %s", item);
        // Only the top is checked: pushing A, A leaves one entry, while A, B, A leaves three.
        if (!this.items.isEmpty() && ((BackStackItem) this.items.get(this.items.size() - 1)).equals(item)) {
            return;
        }
        this.items.add(item);
        Logger.infoFormat("YoBackStack", "putItem: items before %d, after %d", Integer.valueOf(size), Integer.valueOf(this.items.size()));
    }

    /**
     * The caller must make sure the stack is not empty, since removing index 0 of an empty
     * LinkedList throws.
     */
    public void removeBottom() {
        Logger.info("YoBackStack", "removeBottomItem");
        this.items.remove(0);
    }
}
