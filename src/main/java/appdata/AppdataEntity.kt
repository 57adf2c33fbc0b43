package appdata

/**
 * An appdata file that has been downloaded: its path relative to the appdata folder and when it
 * was downloaded (ms since the epoch).
 */
class AppdataEntity(val path: String, val timestamp: Long)
