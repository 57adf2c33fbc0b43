package rs.lib.mp.time

/**
 * The point in time the app shows (the live time or one the user picked); its members come
 * with the files that use them.
 */
open class Moment
