package rs.lib.mp.pixi

import rs.lib.mp.task.Task

/**
 * Something that owns a texture and can load its content again.
 */
interface TextureOwner {
    /**
     * Makes the task that reloads a texture after the GL context was lost.
     */
    fun interface Callback {
        fun createTask(): Task
    }
}
