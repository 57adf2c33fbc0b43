package ui

/** A menu row: its id and its shown text; toString() is what an ArrayAdapter shows. */
class SimpleMenuItem(val id: String, val second: String) {
    override fun toString(): String = second
}
