/*
 * Shows the TV settings screen as a leanback guided-step flow rooted at SettingsMainFragment, and
 * passes the Back key to the current step when that step can handle it.
 */
package yo.tv.settings;

import android.annotation.TargetApi;
import android.os.Bundle;

import settings.BackHandlingFragment;
import settings.SettingsMainFragment;

import core.Logger;

import nh.BaseActivity;

import yo.host.HostApp;

@TargetApi(11)
public class TvSettingsActivity extends BaseActivity {

    public TvSettingsActivity() {
        super(HostApp.getInstance().sessionInfo, android.R.id.content);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the current guided step only if it implements BackHandlingFragment and
        // returns true; every other case falls to default handling.
        androidx.leanback.app.GuidedStepSupportFragment fragment = androidx.leanback.app.GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(this.getSupportFragmentManager());
        if (fragment == null) {
            super.onBackPressed();
        } else if (fragment instanceof BackHandlingFragment) {
            if (!((BackHandlingFragment)fragment).handleBackPressed())
                super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        // A restored instance is logged and finished instead of being rebuilt from saved state.
        if (savedInstanceState != null) {
            Logger.i(tag, "doCreate: restoring activity is NOT supported now");
            finish();
        }

        SettingsMainFragment fragment = new SettingsMainFragment();
        androidx.leanback.app.GuidedStepSupportFragment.addAsRoot(this, fragment, android.R.id.content);
    }
}
