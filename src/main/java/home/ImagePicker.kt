package home

/** Where a new photo landscape takes its picture from. */
object ImagePicker {
    enum class ImageSource { CAMERA, GALLERY }
}
