package app.support

/**
 * Gives the sign-in client of an activity.
 */
interface SignInClientAccess
