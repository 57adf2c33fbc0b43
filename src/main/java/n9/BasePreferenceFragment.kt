/*
 * Passes the androidx creation callback on to a one-argument hook that subclasses implement,
 * dropping the root key, and reports every preference click as not handled unless a subclass
 * overrides it.
 */
package n9

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

/** A settings screen: subclasses add their preferences XML in onCreatePreferences and hear clicks. */
abstract class BasePreferenceFragment : PreferenceFragmentCompat(), Preference.OnPreferenceClickListener {
    protected abstract fun onCreatePreferences(savedInstanceState: Bundle?)

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        onCreatePreferences(savedInstanceState)
    }

    protected fun addPreferences(xmlRes: Int) {
        addPreferencesFromResource(xmlRes)
    }

    /**
     * False tells the preference the click was not consumed, so its default handling goes on.
     */
    override fun onPreferenceClick(preference: Preference): Boolean = false
}
