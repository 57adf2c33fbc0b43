/*
 * Singleton over app settings for ad-related values. It keeps two timestamps, for the psi display
 * and the psi buy-unlimited events, and the GDPR consent status. The timestamps are stored as text
 * made by TimeUtils.formatTimestamp and read back to longs by TimeUtils.parseTimestamp.
 */
package yo.lib.mp.model.options;

import time.TimeUtils;

import yo.lib.mp.model.YoModel;

import settings.SettingsExtensions;

public final class AdsSettings {
    public static final AdsSettings INSTANCE = new AdsSettings();

    private AdsSettings() {
    }

    /**
     * Reads the stored string and parses it to a long.
     */
    public final long getPsiDisplayTimestamp() {
        return TimeUtils.parseTimestamp(SettingsExtensions.getString(YoModel.getSettings(), "psiDisplayTimestamp"));
    }

    public final void timestampPsiDisplay() {
        // Formats the current time; a null result throws IllegalStateException, and nothing is
        // written.
        String text = TimeUtils.formatTimestamp(TimeUtils.now());
        if (text == null) {
            throw new IllegalStateException("Required value was null.".toString());
        } else {
            YoModel.getSettings().putString("psiDisplayTimestamp", text);
        }
    }

    public final long getPsiBuyUnlimitedTimestamp() {
        return TimeUtils.parseTimestamp(SettingsExtensions.getString(YoModel.getSettings(), "psiBuyUnlimitedTimestamp"));
    }

    /**
     * Works like timestampPsiDisplay, under the "psiBuyUnlimitedTimestamp" key.
     */
    public final void timestampPsiBuyUnlimited() {
        String text = TimeUtils.formatTimestamp(TimeUtils.now());
        if (text == null) {
            throw new IllegalStateException("Required value was null.".toString());
        } else {
            YoModel.getSettings().putString("psiBuyUnlimitedTimestamp", text);
        }
    }

    public final String getGdprConsentStatus() {
        return SettingsExtensions.getString(YoModel.getSettings(), "gdprConsentStatus");
    }

    /**
     * A null value removes the key rather than storing an empty string.
     */
    public final void setGdprConsentStatus(String value) {
        if (value == null) {
            YoModel.getSettings().remove("gdprConsentStatus");
        } else {
            YoModel.getSettings().putString("gdprConsentStatus", value);
        }

    }
}
