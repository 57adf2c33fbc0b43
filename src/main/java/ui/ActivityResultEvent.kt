package ui

/**
 * The result an activity started for a result gave back: the request code it was started with,
 * its result code and the URI it returned (null when none).
 */
class ActivityResultEvent(val requestCode: Int, val resultCode: Int, val data: String?)
