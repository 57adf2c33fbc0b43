package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

class CustomListPreference : ListPreference {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context) : super(context) {
        S0(null)
    }

    override fun P0(): CharSequence? {
        return null
    }
}
