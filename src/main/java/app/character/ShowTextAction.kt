/*
 * Shows the text on the avatar and marks it talking, or stops talking when the text is null.
 */
package app.character

internal class ShowTextAction(private val text: String?, private val avatar: AvatarController) :
    () -> Unit {
  override fun invoke() {
    if (text != null) {
      avatar.showText(0, text, false, false)
      avatar.isTalking = true
    } else {
      avatar.stopTalking()
    }
  }
}
