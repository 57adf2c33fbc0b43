/*
 * Splits a landscape url into the landscape id and the comment named in its fragment.
 */
package app.main

import android.net.Uri

internal fun parseLandscapeUrl(url: String?): LandscapeUrlParts {
    return parseUrlParts(url)
}

private fun parseUrlParts(url: String?): LandscapeUrlParts {
    val uri: Uri = Uri.parse(url)
    val result: LandscapeUrlParts = LandscapeUrlParts()
    // Every 'commento-' is removed, and a url without a fragment throws IllegalStateException.
    result.comment = checkNotNull(uri.getFragment()?.replace("commento-", ""))
    // The query is dropped here.
    val landscapeUri: Uri = Uri.Builder()
        .scheme(uri.getScheme())
        .encodedAuthority(uri.getEncodedAuthority())
        .path(uri.getPath())
        .build()
    result.landscapeId = landscapeUri.toString()
    val lps = checkNotNull(landscapeUri.getLastPathSegment())
    try {
        Integer.parseInt(lps)
    } catch (e: NumberFormatException) {
        // a non-numeric last segment becomes a prefixed landscape id
        result.landscapeId = "com.yowindow." + lps
    }
    return result
}
