package n9

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import oh.ViewModelBase

/** A settings screen built from the preferences XML [preferencesRes], with the view model it creates. */
abstract class BasePreferenceFragment2(private val preferencesRes: Int) : PreferenceFragmentCompat() {
    lateinit var viewModel: ViewModelBase
        private set

    abstract fun createViewModel(): ViewModelBase

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        viewModel = createViewModel()
        setPreferencesFromResource(preferencesRes, rootKey)
    }
}
