package yo.comments.google.api.model

/**
 * The token server's answer: the commenter token and how many seconds it stays valid.
 */
data class TokenResponse(val token: String, val expiresIn: Long)
