/*
 * Shares Shader instances keyed by file path and macro set, with a reference count for each entry.
 * acquire returns a matching shader and bumps its count, or builds a new Shader, which compiles
 * right away, with count 1. release lowers the count, and when the last reference goes it disposes
 * the shader and drops the entry. clear disposes every cached shader regardless of counts.
 */
package app.gfx

import rs.lib.mp.pixi.MpPixiRenderer

class ShaderCache {
    /**
     * Each pair is a shader and its number of outstanding acquires; lookups are linear scans.
     */
    private val entries = ArrayList<Pair<Shader, Int>>()
    fun dispose() {
        clear()
    }

    fun clear() {
        entries.forEach { it.first.dispose() }
        entries.clear()
    }

    /** The same as acquire: the shader of [filePath] with [macros] defined, compiled once per set. */
    fun getShader(renderer: MpPixiRenderer, filePath: String, macros: Set<String>): Shader =
        acquire(renderer, filePath, macros)

    fun acquire(renderer: MpPixiRenderer, filePath: String, macros: Set<String> = emptySet()): Shader {
        val count: Int = entries.size
        for (i in 0 until count) {
            val e = entries[i].first
            // Sets compare by content, so {A, B} and {B, A} hit the same entry.
            if (e.filePath == filePath && e.macros == macros) {
                entries[i] = entries[i].copy(second = entries[i].second + 1)
                return entries[i].first
            }
        }
        val newEntry = Shader(renderer = renderer, filePath = filePath, macros = macros)
        entries.add(Pair(newEntry, 1))

        return newEntry
    }

    /**
     * Returns true only when the last reference was released and the entry removed; a null shader
     * or a plain decrement returns false.
     */
    fun release(shader: Shader?, callDispose: Boolean = false): Boolean {
        if (shader == null) return false
        val count: Int = entries.size
        for (i in 0 until count) {
            val entry = entries[i]
            // Matching is by path and macros, not identity, so any Shader with the same key
            // releases the cached one.
            if (entry.first.filePath == shader.filePath && entry.first.macros == shader.macros) {
                if (entry.second == 1) {
                    // With callDispose, dispose is queued through renderer.postRenderTask instead
                    // of running here; the entry is removed right away in both cases.
                    if (callDispose) {
                        entry.first.renderer.postRenderTask { entry.first.dispose() }
                    } else {
                        entry.first.dispose()
                    }
                    entries.removeAt(i)
                    return true
                } else {
                    entries[i] = entry.copy(second = entry.second - 1)
                }
            }
        }
        return false
    }
}
