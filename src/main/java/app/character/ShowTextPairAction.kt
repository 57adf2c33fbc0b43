/*
 * Shows the second text on the avatar, preceded by the first one when present, with different
 * flags for the second.
 */
package app.character

internal class ShowTextPairAction(
    private val first: String?,
    private val avatar: AvatarController,
    private val second: String
) : () -> Unit {
  override fun invoke() {
    if (first != null) {
      avatar.showText(0, first, false, false)
      avatar.showText(0, second, true, true)
    } else {
      avatar.showText(0, second, true, true)
    }
  }
}
