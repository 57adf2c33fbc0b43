/*
 * Turns a tapped notification into one action on the host fragment. It first logs the notification
 * id, then takes the first matching case in order: an update dialog when versionCode is newer than
 * the installed build, an open dialog for a landscape extra, or a keyed action chosen by id. The
 * keyed actions are the photo landscape guide, the sale guide, the easter egg guide and opening a
 * URL in the browser. handleIntent needs the host attached, so it must not run after detach or
 * dispose.
 */
package app.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import guides.EasterEggGuide;
import guides.PhotoLandscapeGuide;
import guides.SaleGuide;

import java.util.HashMap;
import java.util.Map;

import app.guide.AndroidGuideController;
import analytics.Analytics;
import core.Logger;
import core.DebugFlags;
import app.util.Assertions;
import config.AppConfig;

import yo.lib.mp.model.LicenseManager;
import yo.lib.mp.model.YoModel;

public class NotificationIntentHandler {
    /**
     * Supplies the activity and the guide controller, and is null after detach.
     */
    private MainFragment host;

    public NotificationIntentHandler(MainFragment host) {
        this.host = host;
    }

    public void detach() {
        this.host = null;
    }

    public void dispose() {
        detach();
    }

    public void handle(Intent intent) {
        handleIntent(intent);
    }

    public void handleIntent(Intent intent)
    {
        String title = intent.getStringExtra(FirebaseNotificationUtil.TITLE_KEY);
        String message = intent.getStringExtra(FirebaseNotificationUtil.MESSAGE_KEY);
        String id = intent.getStringExtra(FirebaseNotificationUtil.ID_KEY);
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        // Logged for every notification before any checks, even when the id is null.
        Analytics.logEvent("notifications", params);
        // -1 means there is no usable versionCode. A missing extra makes parseInt(null) throw
        // NumberFormatException, which is logged and leaves the value at -1.
        int targetVersion = -1;
        try {
            String s = intent.getStringExtra("versionCode");
            targetVersion = Integer.parseInt(s);
        }
        catch (NumberFormatException e) {
            Logger.logException(e);
        }

        boolean needUpdate = false;
        if (targetVersion != -1) {
            int version = DebugFlags.getAppVersionCode(this.host.getActivity());
            // For example, installed 120 and target 125 give true, while equal versions give
            // false.
            needUpdate = version < targetVersion;
        }

        AndroidGuideController guideController = (AndroidGuideController)this.host.getWin().getGuideController();
        // An update prompt takes priority over every other action carried by the notification.
        if (needUpdate) {
            guideController.showUpdateDialog(title);
            return;
        }

        String landscapeId = intent.getStringExtra("landscape");
        if (landscapeId != null) {
            guideController.showOpenDialog(title, message, landscapeId);
            return;
        }

        // Without an id, none of the keyed actions below can match.
        if (id == null) return;

        if (Assertions.isEqual(id, photoLandscapeKey)) {
            PhotoLandscapeGuide g = new PhotoLandscapeGuide(guideController);
            g.forced = true;
            g.show();
            return;
        }

        LicenseManager licenseManager = YoModel.INSTANCE.getLicenseManager();

        if (Assertions.isEqual(id, NotificationIntentHandler.saleKey)) {
            // Shown only to free users who have not tried the introductory subscription and cannot
            // unlock for people. Otherwise the sale notification does nothing more.
            if (licenseManager.isFree() && !YoModel.INSTANCE.getBillingModel().getHasUserTriedIntroductorySubscription() && !licenseManager.getCanUnlockForPeople())
            {
                SaleGuide g = new SaleGuide(guideController);
                g.forced = true;
                g.show();
            }
            return;
        }

        if (Assertions.isEqual(id, NotificationIntentHandler.easterEggKey)) {
            EasterEggGuide g = new EasterEggGuide(guideController);
            g.forced = true;
            g.show();
            return;
        }

        if (Assertions.isEqual(id, NotificationIntentHandler.urlKey)) {
            String url = intent.getStringExtra("url");
            // Without a url extra there is nothing to open.
            if (url == null) return;

            // open browser
            Activity activity = host.getActivity();
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                activity.startActivity(i);
            }
            catch (ActivityNotFoundException e) {
                Toast.makeText(activity, AppConfig.getString("Error"), Toast.LENGTH_SHORT).show();
            }
            catch (Exception e) {
                Logger.logException(e);
            }

        }
    }

    /**
     * Values compared against the notification's id extra to choose the keyed action.
     */
    private static String photoLandscapeKey = "photoLandscape";
    private static String easterEggKey = "easterPelsaLix";
    private static String saleKey = "sale";
    private static String urlKey = "url";


}
