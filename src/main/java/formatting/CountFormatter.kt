/*
 * Formats counts compactly: under 1000 as they are, otherwise scaled to K or M by short.
 */
package formatting

import java.util.Locale

object CountFormatter {
    /** A count in short form: 999, 1.2K, 35K, 1.5M. */
    @JvmStatic
    fun formatCount(count: Long): String = when {
        count < 1000 -> count.toString()
        count < 1_000_000 -> short(count / 1000.0) + "K"
        else -> short(count / 1_000_000.0) + "M"
    }

    /**
     * Under 10 one decimal is kept and .0 trimmed: 1000 gives 1, 1234 gives 1.2, and 12345 gives
     * 12 after truncation.
     */
    private fun short(v: Double): String =
        if (v >= 10) v.toLong().toString() else String.format(Locale.US, "%.1f", v).removeSuffix(".0")
}
