package rs.lib.mp.file

private val URI_SCHEME = Regex("^[A-Za-z][A-Za-z0-9+.-]*://")

/** True when [s] starts with a URI scheme and "//" (file://, content://, https://, assets://, ...). */
fun isUri(s: String): Boolean = URI_SCHEME.containsMatchIn(s)
