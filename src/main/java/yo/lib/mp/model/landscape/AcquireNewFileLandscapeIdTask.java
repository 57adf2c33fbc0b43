/*
 * Task that makes a new landscape id backed by a freshly created local directory under the photos
 * storage path.
 */
package yo.lib.mp.model.landscape;

import core.Clock;

import rs.lib.mp.file.LocalFile;

import yo.lib.mp.model.Disk;

public final class AcquireNewFileLandscapeIdTask extends AcquireNewLandscapeIdTask {

    @Override
    public void doRun() {
        String photosDirPath = Disk.getStorageDirPath(6);
        // Folder name is "p" followed by the current epoch millis.
        String id = photosDirPath + "/p" + Clock.nowMillis();
        new LocalFile(id).mkdirs();
        setId("file://" + id);
    }
}
