package photo

/** The bytes of a photo file picked or loaded for a landscape. */
class PhotoContent(val bytes: ByteArray) {
    enum class Format { JPEG, PNG, ANY }
}
