package storage

/**
 * One stored row of JSON under its id (a location info of the options database).
 */
class DbEntry(val id: String, val json: String)
