/*
 * Loads the picked photo as JPEG data, acquires a new landscape id, and adds tasks that save the
 * manifest and the photo under that id to the group the id task runs in. When the group finishes,
 * the id goes to the wizard through setLandscapeId, and finish() moves the wizard on.
 */
package app.landscape.crop

import device.DeviceProfile
import photo.PhotoData
import rs.lib.mp.task.TaskGroup
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeDiskRepository
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.window.PhotoPicker

class PhotoImportStep(private val source: PhotoPicker.Source) : PreviewBase() {
    override fun onStart() {
        // Clears the previous photo before loading starts.
        host.setPhoto(null)
        host.session.imageLoader.load(source, PhotoData.Format.JPEG) { photoData ->
            host.setPhotoData(photoData)
            val bytes = photoData?.bytes()
            // Without photo bytes the wizard is cancelled and nothing is saved.
            if (bytes == null) {
                host.onNoPhotoData()
                return@load
            }

            val repo = YoModel.landscapeDiskRepository
            val group = TaskGroup()
            val task = repo.acquireNewId()


            // once the id is known, save the manifest and the photo in the same group
            task.onFinishSignal.add {
                // With no id acquired, nothing is saved.
                task.id?.let { id ->
                    group.add(repo.saveFile(id, LandscapeInfoCollection.get(id).manifest.serializeToString()))
                    group.add(repo.saveFile(id, bytes, LandscapeDiskRepository.File.PHOTO))
                }
            }

            group.add(task)

            // A step stopped in the meantime neither reports the id nor finishes.
            group.onFinishSignal.add {
                if (!isRunning) return@add
                host.setLandscapeId(task.id)

                if (DeviceProfile.isPhone()) {
                    host.runOnFinish {
                    }
                }
                finish()
            }
            group.start()
        }
    }

    override fun onStop() {

    }
}
