/*
 * Holds per-instance toggles for five weather readings; subclasses supply a title.
 */
package app.features;

public abstract class FeatureFlags {
    public boolean showHumidity;
    public boolean showPrecipitation;
    public boolean showPressure;
    public boolean showTemperature;
    public boolean showWind;

    public abstract String getTitle();
}
