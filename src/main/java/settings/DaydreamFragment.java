/*
 * Guidance screen about the daydream setting, with no actions. A custom stylist inflates its own
 * layout and fills the help TextView from an HTML string resource. The img tags in that HTML are
 * resolved to drawables by the inner image getter.
 */
package settings;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;

import java.util.List;

import config.AppConfig;
import yo.app.R;

@SuppressLint({"NewApi"})
public class DaydreamFragment extends BackHandlingFragment {
   @Override
   public GuidanceStylist onCreateGuidanceStylist() {
      // In this stylist, super.onCreateView inflates the layout from onProvideLayoutId. That
      // layout must contain R.id.help, or findViewById returns null and setText fails.
      return new GuidanceStylist() {
         @Override
         public View onCreateView(LayoutInflater inflater, ViewGroup container, GuidanceStylist.Guidance guidance) {
            View result = super.onCreateView(inflater, container, guidance);
            TextView tv = (TextView)result.findViewById(R.id.help);
            // The image getter is an inner instance so it can reach this fragment's resources
            // while the HTML is parsed.
            tv.setText(Html.fromHtml(DaydreamFragment.this.getString(R.string.daydream_help), 63, DaydreamFragment.this.new HelpImageGetter(), (Html.TagHandler)null));
            return result;
         }

         @Override
         public int onProvideLayoutId() {
            return R.layout.tv_daydream_guidance;
         }
      };
   }

   @Override
   public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
      // No description is given; the icon is the 48dp daydream drawable.
      return new GuidanceStylist.Guidance(AppConfig.getLocalizedString("Daydream"), (String)null, "YoWindow", ContextCompat.getDrawable(this.getActivity(), R.drawable.ic_settings_system_daydream_white_48dp));
   }

   @Override
   public void onCreateActions(List actions, Bundle savedInstanceState) {
   }

   @Override
   public boolean onBackPressed() {
      return false;
   }

   private class HelpImageGetter implements Html.ImageGetter {
      @Override
      public Drawable getDrawable(String source) {
         int resourceId;
         // Only the img sources settings and daydream map to icons; any other source gets null
         // back.
         if (source.equals("settings")) {
            resourceId = R.drawable.ic_settings_white_24px;
         } else {
            if (!source.equals("daydream")) {
               return null;
            }

            resourceId = R.drawable.ic_settings_system_daydream_white_24px;
         }

         Drawable drawable = DaydreamFragment.this.getResources().getDrawable(resourceId);
         // Bounds set to the intrinsic size give the image its natural size inside the text,
         // because Html lays the image out by these bounds.
         drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
         return drawable;
      }
   }
}
