package ambient

/** Something of a scene that lives with it and is disposed with it. */
interface Updatable {
    fun dispose()
}
