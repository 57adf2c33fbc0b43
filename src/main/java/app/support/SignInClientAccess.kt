package app.support

import android.app.Activity
import signin.SignInClientHolder

/**
 * Gives the sign-in client of an activity.
 */
interface SignInClientAccess {
    fun getSignInClientHolder(activity: Activity): SignInClientHolder
}
