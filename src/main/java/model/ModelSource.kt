package model

/**
 * A source the app's model reads its data from.
 */
interface ModelSource
