@file:JvmName("YoStorageLandscapes")

package yo.lib.mp.model

import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * The landscape storage in the folder the user picked (the one set at start).
 */
val YoStorage.landscapeStorage: LandscapeStorage
    get() = YoStorage.getLandscapeStorageAccess() as LandscapeStorage
