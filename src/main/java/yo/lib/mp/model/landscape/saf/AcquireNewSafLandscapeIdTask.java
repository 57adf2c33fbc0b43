/*
 * Task that makes a new landscape id through the storage access framework. It finds or creates the
 * "MY" landscape directory, then finds or creates a child folder in it, and uses that child's uri
 * string as the id.
 */
package yo.lib.mp.model.landscape.saf;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import core.Clock;
import core.Logger;

import storage.SafDirectories;

import yo.lib.mp.model.YoStorageExtensionsKt;
import yo.lib.mp.model.landscape.AcquireNewLandscapeIdTask;
import yo.lib.mp.model.storage.YoStorage;

public final class AcquireNewSafLandscapeIdTask extends AcquireNewLandscapeIdTask {

    @Override
    public void doRun() {
        Logger.info("LandscapeStorage", "acquiring landscape id ...");
        LandscapeStorage storage = YoStorageExtensionsKt.getLandscapeStorage(YoStorage.INSTANCE);
        DocumentFile onDeviceDir = storage.findOrCreateDir(LandscapeStorage.StorageDirType.MY);
        // With no directory, setId is never called.
        if (onDeviceDir == null) return;
        // The folder name is "p" followed by the current epoch millis.
        String landscapeId = "p" + Clock.nowMillis();
        DocumentFile documentFile = SafDirectories.INSTANCE.findOrCreateChild(onDeviceDir, landscapeId);
        Uri uri = documentFile != null ? documentFile.getUri() : null;
        String uriString = uri != null ? uri.toString() : null;
        if (uriString != null) {
            Logger.info("LandscapeStorage", "new landscape id " + uriString);
        }

        // Stores null when the child or its uri could not be obtained.
        setId(uriString);
    }
}
