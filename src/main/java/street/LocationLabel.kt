/*
 * Draws the current location's title as a grey text sign lit like the rest of the scene. onAttach
 * builds the text from the default font style and sizes it to 14 units times vectorScale.
 * updateLight refreshes the title, centres it, and multiplies the grey tint by the environment's
 * light transform for this distance.
 */
package street

import app.thunder.TimeDelta
import app.landscape.effects.SpritePart
import font.ColorFilter2
import font.getHeight
import font.getWidth
import text.FilterFactory
import color.ColorTransforms

class LocationLabel(path: String, z: Float) : SpritePart(path, z) {
  private lateinit var myTxt: ColorFilter2
  private var colorTransform: FloatArray = ColorTransforms.createIdentity()
  private var textScale = 1f

  init {
    setLightGroup("light")
  }

  override fun onUpdate(delta: TimeDelta) {
    super.onUpdate(delta)
  }

  override fun updateLight() {
    super.updateLight()
    val title = getEnvironment().getLocation().getInfo()?.formatTitle() ?: "?"
    myTxt.setText(title)
    // Puts the scaled text's centre at (201.5, 18.95) times vectorScale/2. With vectorScale 2 and
    // a text width of 100 at scale 1, x is 201.5 - 50 = 151.5.
    myTxt.setX(201.5f * vectorScale() / 2f - myTxt.getWidth() * textScale / 2f)
    myTxt.setY(18.95f * vectorScale() / 2f - myTxt.getHeight() * textScale / 2f)
    val labelColorTransform = myTxt.requestColorTransform()
    ColorTransforms.setTint(labelColorTransform, 0x777777)
    // The light transform is recomputed on every call, so the sign follows lighting changes.
    getEnvironment().computeColorTransform(colorTransform, distance(), "light")
    ColorTransforms.multiply(labelColorTransform, colorTransform)
    myTxt.textColorTransform = labelColorTransform
  }

  override fun onAttach() {
    checkNotNull(getStage().getUiManager().getFontManager()) { "Required value was null." }
      .let { descriptor ->
        val style = descriptor.getDefaultStyle()
        // myTxt is created before super.onAttach runs, so anything triggered from there already
        // has it.
        myTxt = FilterFactory.create(style)
        val baseFontSize = style.getFontSize()
        // With a default font size of 28 and vectorScale 1, textScale is 0.5. Letter spacing is
        // divided by it so it stays 1.5 times vectorScale after scaling.
        textScale = 14f * vectorScale() / baseFontSize
        myTxt.setScaleX(textScale)
        myTxt.setScaleY(textScale)
        myTxt.setAlignment(4)
        myTxt.setLetterSpacing(1.5f * vectorScale() / textScale)
        myTxt.setColor(0x777777)
        val displayContainer = getContainer()
        displayContainer.addChild(myTxt)
      }

    super.onAttach()
  }

  override fun onDetach() {
    val displayContainer = getContainer()
    // Removes the text added in onAttach, keeping attach and detach paired.
    displayContainer.removeChild(myTxt)
    super.onDetach()
  }
}
