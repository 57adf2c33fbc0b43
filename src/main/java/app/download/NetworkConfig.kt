package app.download

/**
 * Timeouts of the program's HTTP calls, in milliseconds: connecting, reading, writing, and the
 * whole call from start to the end of the body.
 */
object NetworkConfig {
    @JvmStatic
    var connectTimeout = 15000

    @JvmStatic
    var readTimeout = 30000

    @JvmStatic
    var writeTimeout = 30000

    @JvmStatic
    var callTimeout = 120000
}
