// Stand-in for the Google Sign-In client (Play services auth), which can't be had here: it signs
// no one in. Its sign-in intent resolves to nothing and no token is ever fetched.
package auth

import android.content.Intent

class SignInClient {
    /** What a sign-in activity returned: an id token or a server auth code to exchange. */
    class SignInResult(val idToken: String?, val serverAuthCode: String?)

    fun getSignInIntent(): Intent = Intent("auth.SIGN_IN")

    /** Reads the extras a sign-in activity would return (none here, so both are null). */
    fun getSignInResultFromIntent(data: Intent): SignInResult? =
        SignInResult(data.getStringExtra("idToken"), data.getStringExtra("serverAuthCode"))

    /** No server to exchange the code with: no access token. */
    fun fetchAccessToken(serverAuthCode: String): String? = null

    fun signOut(onComplete: () -> Unit) = onComplete()
}
