package ui

/** What the storage folder is asked for. */
enum class StorageRequestMode {
    SAVE_LANDSCAPE,
    OPEN_LANDSCAPE
}
