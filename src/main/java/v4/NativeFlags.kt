package v4

/** Native (C++) code may be used; off on devices known to crash in it. */
object NativeFlags {
    @JvmField
    var enabled = true
}
