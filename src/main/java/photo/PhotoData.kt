package photo

import android.graphics.Bitmap
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A photo landscape being made or edited: its picture, the catalogue info (with the manifest) it
 * gets, whether it is only a temporary one, and whether it goes to the picked storage folder.
 */
class PhotoData(var bitmap: Bitmap?, var info: LandscapeInfo?, private val temporary: Boolean = false) {
    private var useSafStorage = false

    fun isTemporary(): Boolean = temporary

    fun isUseSafStorage(): Boolean = useSafStorage

    fun setUseSafStorage(value: Boolean) {
        useSafStorage = value
    }
}
