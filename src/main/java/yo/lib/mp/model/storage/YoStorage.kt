package yo.lib.mp.model.storage

import android.content.Intent
import core.ContextHolder

/**
 * The program's storage places (minimal: the model helper owns the full one).
 */
object YoStorage {
    /**
     * True when the device has a picker for document folders (the Storage Access Framework).
     */
    @JvmStatic
    fun isSafAvailable(): Boolean {
        val context = ContextHolder.getContext()
        return Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).resolveActivity(context.packageManager) != null
    }
}
