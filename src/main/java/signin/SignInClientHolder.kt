package signin

import android.app.Activity
import auth.SignInClient

/** The sign-in client of one activity. */
class SignInClientHolder(val activity: Activity) {
    val client: SignInClient by lazy { SignInClient() }
}
