package hashing

/**
 * 32-bit FNV-1a hash of a string's UTF-8 bytes: a short key for strings such as asset paths.
 */
object StringHasher {
    private const val OFFSET_BASIS = 0x811c9dc5u
    private const val PRIME = 0x01000193u

    fun hashOf(s: String): UInt {
        var h = OFFSET_BASIS
        for (b in s.encodeToByteArray()) {
            h = (h xor (b.toUInt() and 0xffu)) * PRIME
        }
        return h
    }
}
