/*
 * Hosts the advanced settings screen as a preference fragment placed in android.R.id.content. The
 * fragment is built from the advanced_settings XML and backed by AdvancedSettingsViewModel. Clicks
 * are handled by preference key. Some keys close this activity with result code 5 or 8 so the
 * launching activity can act on them. Others open a picker or the blocked-commenters screen.
 */
package yo.host.ui.options

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import n9.BasePreferenceFragment2
import nh.BaseSettingsActivity
import config.AppConfig
import o9.ExtraKeys
import oh.AdvancedSettingsViewModel
import oh.ViewModelBase
import yo.app.R
import yo.host.HostApp
import yo.host.ui.options.comments.BlockedCommentersActivity
import yo.lib.mp.model.YoModel
import app.main.RootDomainPicker

class AdvancedActivity : BaseSettingsActivity(
    HostApp.get().sessionInfo,
    android.R.id.content
) {
    override fun doCreate(savedInstanceState: Bundle?) {
        title = AppConfig.localize("Advanced")
    }

    override fun createFragment(savedInstanceState: Bundle?): Fragment {
        return SettingsFragment()
    }

    class SettingsFragment : BasePreferenceFragment2(R.xml.advanced_settings) {
        override fun createViewModel(): ViewModelBase {
            return ViewModelProvider(this).get(AdvancedSettingsViewModel::class.java)
        }

        /**
         * Keys are compared ignoring case. A key matching none of the branches returns false, so
         * the click is not consumed here.
         */
        override fun onPreferenceTreeClick(preference: Preference): Boolean {
            val key = preference.key
            val activity: Activity = requireActivity()

            var handled = true

            if ("send_report".equals(key, ignoreCase = true)) {
                // The thank-you toast appears only when email is unavailable. In every case the
                // activity then finishes with result 5.
                if (!YoModel.isEmailAvailable()) {
                    Toast.makeText(requireActivity(), AppConfig.localize("Thank you!"), Toast.LENGTH_SHORT).show()
                }
                activity.setResult(5)
                activity.finish()
            } else if ("root_domain".equals(key, ignoreCase = true)) {
                RootDomainPicker.show(requireContext())
            } else if ("advertising".equals(key, ignoreCase = true)) {
                // Result code 8 hands the advertising choice back to whichever activity started
                // this one.
                activity.setResult(8)
                activity.finish()
            } else if ("blocked_accounts".equals(key, ignoreCase = true)) {
                startActivity(Intent(requireActivity(), BlockedCommentersActivity::class.java))
            } else if ("banned_accounts".equals(key, ignoreCase = true)) {
                val intent = Intent(requireActivity(), BlockedCommentersActivity::class.java)
                // Opens the same activity as the blocked list, but passes the banned mode through
                // the intent extra.
                intent.putExtra(ExtraKeys.mode, ExtraKeys.bannedMode)
                startActivity(intent)
            } else {
                handled = false
            }

            return handled
        }
    }
}
