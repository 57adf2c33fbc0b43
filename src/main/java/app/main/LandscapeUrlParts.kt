/*
 * Holds a parsed url's landscape id and comment, both empty until parsing fills them.
 */
package app.main

internal class LandscapeUrlParts {
    var landscapeId: String = ""
    var comment: String = ""
}
