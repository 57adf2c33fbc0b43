/*
 * Event handler that sets the model's landscape disk repository, first to a file-based repository
 * and then, when landscape storage is initialized, to a SAF repository, so the later assignment
 * wins.
 */
package yo.host

import rs.lib.mp.event.Event
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeFileRepository
import yo.lib.mp.model.landscape.saf.LandscapeSafRepository
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.model.landscapeStorage

internal object LandscapeRepositoryInitializer : (Event?) -> Unit {
    override operator fun invoke(e: Event?) {
        // Assigned unconditionally so the model still has a repository when SAF storage is not
        // initialized.
        LandscapeFileRepository().let {
            YoModel.landscapeDiskRepository = it
        }
        // Switch to the SAF repository once the landscape storage is set up
        if (YoStorage.landscapeStorage.isInitialized) {
            LandscapeSafRepository().let {
                YoModel.landscapeDiskRepository = it
            }
        }
    }
}
