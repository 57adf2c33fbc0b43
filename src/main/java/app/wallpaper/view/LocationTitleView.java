/*
 * Shows the wallpaper location's title in a label and hides the label when a countdown timer
 * ticks. The host centres this view. The constructor subscribes one listener to the moment's
 * location changes and another to the timer's tick, and doDispose removes both and stops the
 * timer. Each title change makes the label visible, recolours it and restarts the timer. Every
 * handled location change, changed title or not, asks the host for a new layout.
 */
package app.wallpaper.view;

import layouts.Layout;
import layouts.VerticalLayout;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.PixiStage;

import scene.StyleSource;

import font.ColorFilter2;
import text.FilterFactory;

import timer.CountdownTimer;

import ui.DisplayContainer;

import app.util.Assertions;

import yo.lib.mp.model.location.Location;

public class LocationTitleView extends DisplayContainer {
    private WallpaperViewController host;
    public ColorFilter2 label;
    private CountdownTimer timer;
    private EventListener locationListener = new EventListener() {

        // All work, including the layout request, is skipped while the renderer's context is lost.
        // A location with no info throws. Only a title that differs from the label's text updates,
        // shows and recolours the label and restarts the hide timer.
        public void onLocationChanged(Event event) {
            Location location = getHost(LocationTitleView.this).engine.moment.getLocation();
            location.getId();
            if (getStage().getRenderer().isContextLost()) {
                return;
            }
            if (location.getInfo() == null) {
                // The message carries both the id and the resolved id of the location that lacked
                // info.
                throw new RuntimeException("locataion.getInfo() is null, id=" + location.getId() + ", resolvedId=" + location.getResolvedId());
            }
            String title = location.getInfo().formatTitle();
            if (!Assertions.equal(LocationTitleView.this.label.getText(), title)) {
                LocationTitleView.this.label.setText(title);
                LocationTitleView.this.label.setVisible(true);
                refreshColors(LocationTitleView.this);
                LocationTitleView.this.invalidate();
                getTimer(LocationTitleView.this).reset();
                getTimer(LocationTitleView.this).start();
            }
            getHost(LocationTitleView.this).requestLayout();
        }

        @Override
        public void onEvent(Object event) {
            onLocationChanged((Event) event);
        }
    };
    private EventListener hideListener = new EventListener() {

        // A tick hides the label but keeps its text, so the label shows again only once a
        // different title arrives.
        public void handleHide(Event event) {
            LocationTitleView.this.label.setVisible(false);
        }

        @Override
        public void onEvent(Object event) {
            handleHide((Event) event);
        }
    };

    /**
     * Static accessors the listeners use to reach this view's timer, host and colour refresh.
     */
    static CountdownTimer getTimer(LocationTitleView view) {
        return view.timer;
    }

    static WallpaperViewController getHost(LocationTitleView view) {
        return view.host;
    }

    static void refreshColors(LocationTitleView view) {
        view.applyStyleColors();
    }

    private static Layout createLayout() {
        return new VerticalLayout();
    }

    public LocationTitleView(WallpaperViewController host) {
        super(createLayout());
        this.host = host;
        // The label starts empty in the stage's default font style, so the first non-empty title
        // counts as a change.
        this.label = FilterFactory.INSTANCE.create(host.getStage().getStyleSource().getFontStyles().getDefault());
        this.label.setText("");
        addChild(this.label);
        this.timer = new CountdownTimer(2000L, 1);
        this.timer.onTick.add(this.hideListener);
        // The host's engine moment must already exist, since its location's change event is
        // subscribed here.
        this.host.engine.moment.getLocation().onChange.add(this.locationListener);
    }

    private void applyStyleColors() {
        PixiStage stage = getStage();
        // Colours apply only while attached to a stage; before that this call changes nothing.
        if (stage != null) {
            StyleSource scheme = stage.getStyleSource();
            int textColor = scheme.getInt("color");
            float textAlpha = scheme.getFloat("alpha");
            this.label.setColor(textColor);
            this.label.setAlpha(textAlpha);
        }
    }

    @Override
    protected void doDispose() {
        this.host.engine.moment.getLocation().onChange.remove(this.locationListener);
        this.timer.onTick.remove(this.hideListener);
        this.timer.stop();
        this.timer = null;
    }
}
