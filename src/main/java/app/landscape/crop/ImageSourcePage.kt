package app.landscape.crop

import home.ImagePicker
import image.Bitmap

/**
 * The first wizard page: asks for a picture from [imageSource]; setImage() hands in the picked
 * photo and the landscape folder made for it, which ends the page.
 */
class ImageSourcePage(val imageSource: ImagePicker.ImageSource) : SavePage(
    "Photo",
    if (imageSource == ImagePicker.ImageSource.CAMERA) "Take a photo" else "Pick a photo"
) {
    fun setImage(landscapePath: String, photo: Bitmap) {
        host.landscapePath = landscapePath
        host.bottomMenu = photo
        host.savedMenu = null
        if (isRunning()) finish()
    }
}
