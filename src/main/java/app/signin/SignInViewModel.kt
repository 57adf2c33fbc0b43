/*
 * Runs sign-in through a SignInClient and reports only through the callbacks its host sets.
 * startSignIn passes the client's intent and a private request code to signInLauncher, and the
 * host then forwards the activity result to handleActivityResult. That method reports an id token
 * at once, or swaps a server auth code for an access token on a coroutine. signInClient must be
 * set before either call, since both checkNotNull it.
 */
package app.signin

import android.content.Intent
import androidx.lifecycle.ViewModel
import auth.SignInClient
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.logging.LogHelper

/**
 * Drives the sign-in flow and hands the resulting token to [tokenListener].
 */
class SignInViewModel : ViewModel() {
	// Starts the sign-in intent with the given request code.
	var signInLauncher: ((Intent, requestCode: Int) -> Unit)? = null
	var loadingListener: ((Boolean) -> Unit)? = null
	var tokenListener: ((String?) -> Unit)? = null
	var signOutListener: (() -> Unit)? = null
	var errorListener: ((String, Int) -> Unit)? = null
	var signInClient: SignInClient? = null

	/**
	 * Holds the latest token request so that cancelTokenRequest and onCleared can cancel it.
	 */
	private var tokenJob: Job? = null

	private fun requestAccessToken(serverAuthCode: String) {
		LogHelper.log(TAG, "requestAccessToken:")
		val coroutineExceptionHandler = SignInErrorHandler()
		// A new scope runs each request on Main, so the listeners are called on Main, and any
		// exception goes to SignInErrorHandler.
		tokenJob = CoroutineScope(coroutineExceptionHandler + Dispatchers.Main).launch {
			loadingListener?.invoke(true)
			val client = checkNotNull(signInClient)
			val token = withContext(Dispatchers.IO) {
				client.fetchAccessToken(serverAuthCode)
			}
			loadingListener?.invoke(false)
			tokenListener?.invoke(token)
		}
	}

	/**
	 * Ends the loading state and reports a null token for any exception in the request, including
	 * the one checkNotNull throws when signInClient is null.
	 */
	private inner class SignInErrorHandler : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
		override fun handleException(context: CoroutineContext, exception: Throwable) {
			exception.printStackTrace()
			loadingListener?.invoke(false)
			tokenListener?.invoke(null)
		}
	}

	override fun onCleared() {
		tokenJob?.cancel()
		tokenJob = null
		signInLauncher = null
		loadingListener = null
		tokenListener = null
		signOutListener = null
		errorListener = null
		signInClient = null
	}

	/**
	 * Delegates to [SignInClient.getSignInResultFromIntent] to extract the
	 * token. Returns `true` when [requestCode] is the sign-in request,
	 * `false` otherwise.
	 */
	fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
		LogHelper.log(TAG, "onActivityResult: resultCode=$resultCode")
		return when (requestCode) {
			RC_SIGN_IN -> {
				// Null data still counts as the sign-in result: nothing is reported, and true is
				// returned.
				if (data != null) {
					val result = checkNotNull(signInClient).getSignInResultFromIntent(data)
					val idToken = result?.idToken
					LogHelper.log(TAG, "onActivityResult: received idToken ${idToken != null}")
					// Order of choice: the id token first, then the server auth code, and
					// otherwise error code 1.
					if (idToken != null) {
						tokenListener?.invoke(idToken)
					} else if (result?.serverAuthCode != null) {
						requestAccessToken(result.serverAuthCode)
					} else {
						errorListener?.invoke("Sign In Error!", 1)
					}
				}
				true
			}
			else -> false
		}
	}

	fun startSignIn() {
		LogHelper.log(TAG, "onSignIn:")
		val signInIntent = checkNotNull(signInClient).getSignInIntent()
		signInLauncher?.invoke(signInIntent, RC_SIGN_IN)
	}

	fun signOut() {
		LogHelper.log(TAG, "onSignOut:")
		// With no client, it returns with no loading or sign-out callbacks.
		val client = signInClient ?: return
		loadingListener?.invoke(true)
		client.signOut {
			loadingListener?.invoke(false)
			signOutListener?.invoke()
		}
	}

	fun cancelTokenRequest() {
		tokenJob?.cancel()
		tokenJob = null
	}

	companion object {
		private const val RC_SIGN_IN = 111
		private const val TAG = "SignInViewModel"
	}
}
