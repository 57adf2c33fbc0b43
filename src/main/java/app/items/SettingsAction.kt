package app.items

/**
 * What a settings item shows as its icon or does when chosen.
 */
interface SettingsAction
