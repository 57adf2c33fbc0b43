package yo.window

/** What the window opens at: a local day and time; 0 means not given. */
class Scene(var localDay: Long = 0L, var localTime: Long = 0L)
