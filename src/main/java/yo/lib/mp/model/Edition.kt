package yo.lib.mp.model

/**
 * The program's edition: the free one (ads, trials, purchases) or the paid unlimited one.
 */
enum class Edition {
    FREE,
    UNLIMITED
}
