/*
 * A ListPreference whose getSummary always returns null, so no summary line is shown whatever
 * entry is selected.
 */
package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

class CustomListPreference : ListPreference {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context) : super(context) {
        setSummary(null as CharSequence?)
    }

    override fun getSummary(): CharSequence? {
        return null
    }
}
