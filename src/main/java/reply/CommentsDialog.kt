/*
 * Construction parses the landscape id into the list query's domain and path and wires the sign-in
 * callbacks; show() opens a list dialog and loads comments at once, without a commenter token. The
 * Reply button starts sign-in, whose activity result the fragment must pass to
 * handleActivityResult. A received token is exchanged on a background thread, stored in the query,
 * and the list is loaded again. Network calls run on plain threads, and their results are posted
 * to the main looper, where the toast and the adapter are handled.
 */
package reply

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import api.query.ListQuery
import app.signin.SignInViewModel
import auth.SignInClient
import auth.service.TokenService
import config.AppConfig
import core.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.lang.reflect.Type
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import rs.lib.mp.file.HttpClientProvider
import yo.comments.google.api.model.TokenResponse
import yo.lib.mp.model.YoModel

/**
 * The comments of a shared landscape, as the comments server lists them for the landscape's page,
 * and a reply to the comment the link named ([ReplyParams.parentId]), which asks to sign in
 * first (SignInViewModel); the sign-in's result comes back through [handleActivityResult], and its
 * token is exchanged for the commenter token (TokenService) that the comments are listed with.
 */
class CommentsDialog(private val fragment: Fragment, private val params: ReplyParams) {
    /**
     * Scoped to the fragment, so dialogs made for the same fragment share one SignInViewModel, and
     * the newest dialog's callbacks replace earlier ones.
     */
    private val signIn = ViewModelProvider(fragment).get(SignInViewModel::class.java)
    private val query = ListQuery()
    /**
     * Null until show(); rows that arrive before then are dropped.
     */
    private var adapter: ArrayAdapter<String>? = null

    init {
        val uri = Uri.parse(params.item.landscapeId)
        // A missing host or path becomes an empty string rather than null.
        query.domain = uri.host ?: ""
        query.path = uri.path ?: ""
        signIn.signInClient = SignInClient()
        // The sign-in activity is started from the fragment, so its result reaches the fragment's
        // onActivityResult.
        signIn.signInLauncher = { intent, requestCode -> fragment.startActivityForResult(intent, requestCode) }
        signIn.errorListener = { message, _ -> toast(AppConfig.localize(message)) }
        // A null token means the sign-in failed.
        signIn.tokenListener = { token ->
            if (token == null) toast(AppConfig.localize("Sign In Error!")) else requestCommenterToken(token)
        }
    }

    fun show() {
        val context = fragment.requireActivity()
        val list = ListView(context)
        val a = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, ArrayList())
        list.adapter = a
        adapter = a
        AlertDialog.Builder(context)
            .setTitle(AppConfig.localize("Comments"))
            .setView(list)
            .setPositiveButton(AppConfig.localize("Reply") + " #" + params.parentId) { _, _ -> signIn.startSignIn() }
            .setNegativeButton(AppConfig.localize("Close"), null)
            .show()
        // The first load has no commenter token yet.
        load()
    }

    /** The sign-in's result; true when it was the sign-in's. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?): Boolean =
        signIn.handleActivityResult(requestCode, resultCode, data)

    /** Exchanges the sign-in's [accessToken] for a commenter token at the token server, then lists the comments as that commenter. */
    private fun requestCommenterToken(accessToken: String) {
        // TokenConverters turn String bodies into text/plain and parse TokenResponse answers; for
        // other types it offers no converter.
        val service = Retrofit.Builder()
            .baseUrl("https://auth." + YoModel.rootDomain + "/")
            .client(HttpClientProvider.getClient())
            .addConverterFactory(TokenConverters)
            .build()
            .create(TokenService::class.java)
        val main = Handler(Looper.getMainLooper())
        // execute() blocks, so the call runs on its own thread, and the outcome returns through
        // the main Handler.
        Thread {
            val token = try {
                // A null body, a failed call or an unparseable answer all end as null and an error
                // toast.
                service.requestToken(emptyMap(), accessToken).execute().body()?.token
            } catch (e: Exception) {
                Logger.log("CommentsDialog.requestCommenterToken(): $e")
                null
            }
            main.post {
                if (token == null) toast(AppConfig.localize("Sign In Error!"))
                else {
                    // Kept in the query, so this load and every later one send it.
                    query.commenterToken = token
                    load()
                }
            }
        }.start()
    }

    /** Lists the page's comments (author and text) from the comments server. */
    private fun load() {
        val url = "https://comments." + YoModel.rootDomain + "/api/comment/list"
        val body = query.toJson().toString().toRequestBody("application/json".toMediaType())
        val main = Handler(Looper.getMainLooper())
        Thread {
            val rows = try {
                // use closes the response; each !! throws on a missing body, "comments",
                // "commenterName" or "markdown", and that is caught below.
                HttpClientProvider.getClient().newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
                    val json = Json.parseToJsonElement(response.body!!.string()).jsonObject
                    json["comments"]!!.jsonArray.map {
                        val comment = it.jsonObject
                        comment["commenterName"]!!.jsonPrimitive.content + ": " + comment["markdown"]!!.jsonPrimitive.content
                    }
                }
            } catch (e: Exception) {
                Logger.log("CommentsDialog.load(): $e")
                // A failure shows as a single list row instead of a toast.
                listOf(AppConfig.localize("Comments could not be loaded"))
            }
            main.post {
                val a = adapter ?: return@post
                // Clearing first makes a reload replace the earlier rows instead of adding to
                // them.
                a.clear()
                a.addAll(rows)
            }
        }.start()
    }

    /** The token request's body (the access token as text) and answer (JSON). */
    private object TokenConverters : Converter.Factory() {
        override fun requestBodyConverter(type: Type, parameterAnnotations: Array<out Annotation>, methodAnnotations: Array<out Annotation>, retrofit: Retrofit): Converter<*, RequestBody>? =
            if (type == String::class.java) Converter<String, RequestBody> { it.toRequestBody("text/plain".toMediaType()) } else null

        override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? =
            if (type == TokenResponse::class.java) Converter<ResponseBody, TokenResponse> { body ->
                val json = Json.parseToJsonElement(body.string()).jsonObject
                // Throws when "token" or "expiresIn" is missing or expiresIn is not an integer;
                // the exception is caught in requestCommenterToken.
                TokenResponse(json["token"]!!.jsonPrimitive.content, json["expiresIn"]!!.jsonPrimitive.long)
            } else null
    }

    private fun toast(text: String) {
        // Null once the fragment is detached, which can happen before a background result is
        // posted; the toast is then skipped.
        val context = fragment.context ?: return
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }
}
