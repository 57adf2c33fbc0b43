/*
 * Abstract repository for landscape storage: it hands out new id tasks and saves files from bytes
 * or a uri.
 */
package yo.lib.mp.model.landscape;

import rs.lib.mp.task.Task;

public abstract class LandscapeDiskRepository {

    public abstract AcquireNewLandscapeIdTask acquireNewId();

    public abstract Task saveFile(String landscapeId, byte[] data, File fileType);

    public abstract Task saveFile(String landscapeId, String uri);

    /**
     * Chooses which kind of landscape file the byte-array saveFile writes.
     */
    public enum File {
        PHOTO, MASK
    }
}
