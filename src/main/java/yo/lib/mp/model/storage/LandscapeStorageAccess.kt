package yo.lib.mp.model.storage

/**
 * Access to the folder the user picked for landscapes (through the storage access framework):
 * whether one is picked and usable, taking a new one and forgetting it.
 */
abstract class LandscapeStorageAccess {
    /** The URI of the picked folder; null when none is picked. */
    abstract val storageUri: String?

    /** True when a folder is picked and its access grant is still held. */
    abstract fun isInitialized(): Boolean

    /** True when the picked folder can be opened and the landscape folders made in it. */
    abstract fun isStorageDirAvailable(): Boolean

    /** True when the picked folder is the root of the device's primary storage. */
    abstract fun isUsingPrimaryStorageRoot(): Boolean

    /** Takes the folder the user picked, with a lasting access grant. */
    abstract fun initializeWithUri(uri: String)

    /** Forgets the picked folder and gives its access grant back. */
    abstract fun forgetCurrentStorageFolder()
}
