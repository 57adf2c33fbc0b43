package sound

/**
 * The sound settings of a landscape view; the members come with the files that call them.
 */
class SoundSettings
