/*
 * Leanback guidance screen that shows the localized About title, the app version and an icon, and
 * offers no actions.
 */
package settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;

import java.util.List;

import device.DeviceProfile;
import icons.IconConstants;
import config.AppConfig;

@SuppressLint({"NewApi"})
public class AboutFragment extends BackHandlingFragment {
   @Override
   public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
      // The breadcrumb argument is left null; the description is "Version: " followed by the
      // version name from DeviceProfile.
      return new GuidanceStylist.Guidance(AppConfig.getLocalizedString("About"), "Version: " + DeviceProfile.Companion.getVersionName(), (String)null, ContextCompat.getDrawable(this.getActivity(), IconConstants.ABOUT_ICON));
   }

   @Override
   public void onCreateActions(List actions, Bundle savedInstanceState) {
   }

   @Override
   public boolean onBackPressed() {
      // Returns false, the value WeatherFragment also returns when it leaves the back press to the
      // default handling.
      return false;
   }
}
