package deskclock

/** The alarm clock's settings: the authority of its ringtone provider. */
object DeskClock {
    @JvmStatic
    var providerAuthority: String? = null
        private set

    @JvmStatic
    fun setProviderAuthority(value: String) {
        providerAuthority = value
    }
}
