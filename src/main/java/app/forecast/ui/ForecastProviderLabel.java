/*
 * Shows the formatted name of the provider behind the last long-term forecast, on a transparent
 * button placed in an inspector. The constructor styles the button once at the stage's scale.
 * updateData re-reads the provider id on each call and re-measures the label. updateFont follows
 * the inspector's font style, and updateColors leaves the button as styled.
 */
package app.forecast.ui;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.PixiStage;

import scene.Button2;

import yo.lib.mp.model.weather.WeatherUtil;

public final class ForecastProviderLabel extends InspectorPart {
    private final Button2 label;

    public ForecastProviderLabel() {
        float scale = PixiStage.Companion.getInstance().getStyleSource().getScale();
        Button2 button = new Button2();
        button.setName("yo-transparent-button");
        button.init();
        button.keepFocus = true;
        button.setIconAlign(0);
        button.setAlphaKey("alpha");
        button.setColorKey("color");
        button.setPadding(scale);
        button.setMinWidth(0);
        button.setMinHeight(0);
        // The button's own minimum size is zero, but its touch area is 50 scaled units, e.g. 100
        // at scale 2.
        button.minTouchSize = 50 * scale;
        this.label = button;
    }

    @Override
    public void updateFont() {
        this.label.setFontStyle(getInspector().getFontStyle());
    }

    @Override
    public void updateColors() {
    }

    @Override
    public void updateData() {
        String id = getInspector().momentModel.location.weather.forecast.getLastResponseLongtermProviderId();
        // A response with no provider id falls back to the id "default" before formatting.
        if (id == null) {
            id = "default";
        }
        String text = WeatherUtil.formatForecastProvider(id);

        this.label.ensureLabel().setText(text);
        // Invalidating and then validating makes the button re-measure for the new text straight
        // away.
        this.label.invalidate();
        this.label.validate();
    }

    @Override
    public DisplayObject getView() {
        return this.label;
    }
}
