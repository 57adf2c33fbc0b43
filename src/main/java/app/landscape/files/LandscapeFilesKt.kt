/*
 * Deletes a landscape item's or info's file from local storage and invalidates that file in
 * ImageCache.
 */
package app.landscape.files

import app.support.ImageCache
import catalog.LandscapeItem
import storage.LandscapeFileFactory
import rs.lib.mp.file.LocalFile
import yo.lib.mp.model.landscape.LandscapeInfo

fun loadItemFile(item: LandscapeItem) {
    val path = checkNotNull(item.path)
    val file = LocalFile(path.replace("file://", ""))
    file.delete()
    ImageCache.instance.invalidateFile(file)
}

fun loadInfoFile(info: LandscapeInfo) {
    val file = LandscapeFileFactory.infoFile(info)
    file.delete()
    ImageCache.instance.invalidateFile(file)
}
