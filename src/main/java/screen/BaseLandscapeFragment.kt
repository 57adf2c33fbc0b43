package screen

import androidx.fragment.app.Fragment

/** A screen showing a landscape. */
abstract class BaseLandscapeFragment : Fragment() {
    companion object {
        /** False in tests; the screens then skip what only a release run does. */
        @JvmStatic
        var isProduction = true
    }
}
