/*
 * A SeekBarPreference whose range ends at 100; volume reads and writes the same stored value, and
 * 0 reports sound as disabled.
 */
package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import androidx.preference.SeekBarPreference

/** The sound volume, 0..100; 0 is sound off. */
class SoundPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SeekBarPreference(context, attrs) {
    init {
        max = 100
    }

    var volume: Int
        get() = value
        set(v) {
            value = v
        }

    fun isSoundEnabled(): Boolean = volume > 0
}
