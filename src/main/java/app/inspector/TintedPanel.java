/*
 * A weather item that draws a caption with one text sprite supplied by a subclass, tinted with the
 * inspector's text color and alpha. updateData sets the text and then reapplies the colors;
 * updateColors only reapplies them. The same sprite is returned as the view.
 */
package app.inspector;

import rs.lib.mp.pixi.DisplayObject;

import font.ColorFilter2;

public abstract class TintedPanel extends WeatherItem {
    protected abstract ColorFilter2 getSprite();

    public abstract String getCaption();

    @Override
    public void onAttach() {
    }

    @Override
    public void onDetach() {
    }

    @Override
    public void updateData() {
        getSprite().setText(getCaption());
        applyColors();
    }

    @Override
    public void updateColors() {
        applyColors();
    }

    private final void applyColors() {
        getSprite().setMultColor(getInspector().getTextColor());
        getSprite().setAlpha(getInspector().getTextAlpha());
    }

    @Override
    public DisplayObject getView() {
        return getSprite();
    }
}
