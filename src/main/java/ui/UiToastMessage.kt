package ui

/**
 * A short message a screen shows as a toast; isLong picks the long display time.
 */
class UiToastMessage(val text: String, val isLong: Boolean)
