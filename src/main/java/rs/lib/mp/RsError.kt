/*
 * Extends Exception with an error id, a message, optional internal details and link text, and
 * records in constructionStack the stack at which each instance was built. Every constructor ends
 * in either the copy constructor or the (errorId, cause, error) one, and both set
 * constructionStack, so the lateinit field is always initialised.
 */
package rs.lib.mp

open class RsError : Exception {
    /**
     * JvmName renames the generated getters so they don't clash on the JVM with the explicit
     * getErrorId and getErrorMessage below.
     */
    @get:JvmName("errorIdValue")
    var errorId: String? = null
        private set
    @get:JvmName("errorMessageValue")
    var errorMessage: String? = null
        private set

    fun getErrorId(): String? = errorId

    fun getErrorMessage(): String? = errorMessage
    var internalDetails: String? = null
    private var linkText: String? = null
    private var linkUrl: String? = null

    /**
     * Only the cause goes to super, so Exception's own message becomes the cause's toString or
     * null; the link fields are not copied.
     */
    constructor(error: RsError) : super(error.cause) {
        copyFrom(error)
        constructionStack = Exception()
    }

    fun copyFrom(error: RsError) {
        errorId = error.errorId
        errorMessage = error.errorMessage
        internalDetails = error.internalDetails
    }

    fun setLink(linkText: String, linkUrl: String) {
        this.linkText = linkText
        this.linkUrl = linkUrl
    }

    override fun toString(): String = buildString {
        append("id=$errorId, message=$errorMessage\"")
        internalDetails?.let { details ->
            append("\ninternal...\n")
            append(details)
        }
    }

    constructor(id: String, error: String?) : this(id, error, null as String?)

    constructor(id: String, error: String?, internalDetails: String?) : this(id, null as Throwable?, error) {
        this.internalDetails = internalDetails
    }

    constructor(cause: Throwable, error: String?) : this("error", cause, error)

    constructor(errorId: String, cause: Throwable?, error: String?) : super(error, cause) {
        this.errorId = errorId
        errorMessage = error
        constructionStack = Exception()
    }

    lateinit var constructionStack: Exception

    companion object {
    }
}
