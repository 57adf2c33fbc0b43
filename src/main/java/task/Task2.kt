package task

/**
 * A piece of code that gives a result.
 */
fun interface Task2 {
    fun run(): Any?
}
