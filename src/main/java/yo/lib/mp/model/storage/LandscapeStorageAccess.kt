package yo.lib.mp.model.storage

/**
 * Access to the folder the user picked for landscapes (minimal: the model helper owns the full one).
 */
interface LandscapeStorageAccess
