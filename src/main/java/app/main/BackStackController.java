/*
 * Keeps location history in a BackStack. Selecting a non-home location pushes a LocationItem.
 * Going back pops one entry, and popListener then selects the location now on top, or
 * rootLocationId once the stack is empty, and refreshes the host. rootLocationId starts as "#home"
 * and changeRootLocation replaces it. The host's onReset clears the stack. dispose detaches both
 * listeners and nulls backStack and host, so no other method may be called after it.
 */
package app.main;

import app.debug.HostFragmentBase;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import core.Logger;

import app.thread.ThreadCheck;

import app.util.Assertions;

import yo.host.HostApp;
import yo.lib.mp.model.location.LocationManager;

public class BackStackController {
    private BackStack backStack;
    private HostFragmentBase host;
    private String rootLocationId;
    /**
     * Empties the history whenever the host fires onReset.
     */
    private final EventListener clearListener = new EventListener() {

        public void onEvent(Object event) {
            onClear((Event) event);
        }

        public void onClear(Event event) {
            BackStackController.this.backStack.clear();
        }
    };
    private EventListener popListener = new EventListener() {

        public void onEvent(Object event) {
            onPop((Event) event);
        }

        public void onPop(Event event) {
            BackStack.PopEvent popEvent = (BackStack.PopEvent) event;
            // Only pops that reveal a location entry or empty the stack switch location. With [A,
            // B], the first goBack selects A and the next one selects the root.
            if ((popEvent.item instanceof BackStack.LocationItem) || popEvent.item == null) {
                String locationId = rootLocationId;
                if (popEvent.item != null) {
                    String str = ((BackStack.LocationItem) popEvent.item).locationId;
                    // An entry with a null id falls back to the root location.
                    if (str != null) {
                        locationId = str;
                    }
                }
                Logger.info("YoBackStackController", "onBackStackPop: switching location to " + locationId);

                LocationManager locationManager = HostApp.getInstance().getModel().getLocationManager();
                // The selection is applied before the host refreshes, in the same order navigateTo
                // uses.
                locationManager.selectLocation(locationId, true);
                locationManager.apply();
                host.refresh(true);
            }
        }
    };
    public BackStackController(HostFragmentBase HostFragmentBase) {
        this.backStack = new BackStack();
        this.rootLocationId = "#home";
        this.host = HostFragmentBase;
        // Added once here and removed in dispose.
        this.backStack.changes.addListener(this.popListener);
        HostFragmentBase.onReset.add(this.clearListener);
    }

    /**
     * Sets the location used once the stack empties; with an empty stack only the root changes.
     */
    public void changeRootLocation(String locationId) {
        Logger.info("YoBackStackController", "changeRootLocation: " + locationId);
        ThreadCheck.assertMainThread();
        Assertions.assertNotNull(locationId, "location id can not be null");
        this.rootLocationId = locationId;
        if (!this.backStack.isEmpty()) {
            // A bottom entry equal to the new root would only repeat it once the stack empties.
            BackStack.BackStackItem peek = this.backStack.peekBottom();
            if ((peek instanceof BackStack.LocationItem) && locationId.equals(((BackStack.LocationItem) peek).locationId)) {
                this.backStack.removeBottom();
            }
        }
    }

    public void dispose() {
        this.backStack.changes.removeListener(this.popListener);
        HostFragmentBase mainController = this.host;
        if (mainController != null) {
            mainController.onReset.remove(this.clearListener);
        }
        this.host = null;
        this.backStack = null;
    }

    /**
     * With onlyIfStackNotEmpty true, a selection is recorded only when history already exists.
     * "#home" is rejected, and a location equal to the top entry is skipped.
     */
    public void onLocationSelect(String locationId, boolean onlyIfStackNotEmpty) {
        Logger.info("YoBackStackController", "onLocationSelect: " + locationId);
        ThreadCheck.assertMainThread();
        Assertions.assertNotNull(locationId, "locationId can't be null");
        Assertions.assertTrue(!"#home".equals(locationId), "Home not allowed here");
        BackStack.BackStackItem peek = this.backStack.peek();
        if (onlyIfStackNotEmpty && peek == null) {
            Logger.info("YoBackStackController", "onLocationSelect: skipping");
            return;
        }
        BackStack.LocationItem locationItem = new BackStack.LocationItem(locationId);
        // peek may be null, and equals(null) returns false, so the first selection is always
        // pushed.
        if (locationItem.equals(peek)) {
            Logger.info("YoBackStackController", "onLocationSelect: skipping");
        } else {
            this.backStack.push(locationItem);
        }
    }

    /** Goes to the location: recorded on the stack, selected and shown. */
    public void navigateTo(String locationId) {
        // Recorded on the stack first, with the same duplicate rules as any other selection.
        onLocationSelect(locationId, false);
        LocationManager locationManager = HostApp.getInstance().getModel().getLocationManager();
        locationManager.selectLocation(locationId, true);
        locationManager.apply();
        host.refresh(true);
    }

    /**
     * Returns false when nothing was popped; in that case no location is selected.
     */
    public boolean goBack() {
        ThreadCheck.assertMainThread();
        return this.backStack.pop();
    }

    /**
     * Same as changeRootLocation.
     */
    public void setLocation(String locationId) {
        changeRootLocation(locationId);
    }

    /** A home selection is the root and is never recorded. */
    public void onLocationSelected(String locationId, boolean isHome) {
        if (isHome) return;
        onLocationSelect(locationId, false);
    }

    public boolean onBackPressed() {
        return goBack();
    }
}
