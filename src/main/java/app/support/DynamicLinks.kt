package app.support

/**
 * Opens what a shared link points at.
 */
abstract class DynamicLinks
