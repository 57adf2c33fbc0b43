package services

/**
 * The services the app's stage offers to the landscape and its parts (sounds, atlases); the
 * stage that a landscape is drawn on implements it.
 */
interface AppServices
