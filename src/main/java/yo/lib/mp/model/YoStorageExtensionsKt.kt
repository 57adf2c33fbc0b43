package yo.lib.mp.model

import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

/** The storage extensions in the form Java-style callers name them. */
object YoStorageExtensionsKt {
    @JvmStatic
    fun getLandscapeStorage(storage: YoStorage): LandscapeStorage = storage.landscapeStorage
}
