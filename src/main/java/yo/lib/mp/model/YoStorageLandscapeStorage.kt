@file:JvmName("YoStorageLandscapeAccess")

package yo.lib.mp.model

import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

/** The landscape storage, in the call form `YoStorage.getLandscapeStorage()`. */
fun YoStorage.getLandscapeStorage(): LandscapeStorage = landscapeStorage
