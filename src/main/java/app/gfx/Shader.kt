/*
 * Loads a shader program file from assets, splits it at the [FS] marker into vertex and fragment
 * source, inlines #include files, and builds a GLES program from the result. The constructor reads
 * and preprocesses the file once and keeps the raw sources. applyMacros then prepends #define
 * lines and a GLSL version header and calls recompile, which disposes any previous program before
 * it compiles, links and wires the texture samplers. Compile, link and missing-file failures are
 * logged and sent to CrashReporter instead of thrown, so the shader ends up with programId 0 or
 * isLinked false. Uniform setters look up locations by name on each call and act on whichever
 * program is current.
 */
package app.gfx

import android.opengl.GLES20
import core.DebugFlags
import core.Logger
import crash.CrashReporter
import rs.lib.mp.file.TextFileReader
import rs.lib.mp.pixi.MpPixiRenderer

/**
 * Shader program
 */
class Shader(renderer: MpPixiRenderer, filePath: String, macros: Set<String>) {
    val renderer: MpPixiRenderer
    var filePath: String
        private set
    /**
     * Attributes attrib0..attrib7 are bound to locations 0..7 in recompile.
     */
    private val attribCount = 8
    /**
     * Sampler uniforms tex0..tex7 are pointed at texture units 0..7 after linking.
     */
    private val texCount = 8
    /**
     * These hold the sources after includes are resolved but without macros or a version header.
     * applyMacros always starts from these, so repeated calls don't stack definitions.
     */
    private var vertexSource = ""
    private var fragmentSource = ""
    /**
     * 0 means no program; dispose and a failed link both reset it to 0.
     */
    private var programId = 0
    var isLinked: Boolean = false
        private set
    /**
     * Written only by compileShader, with the log of the last failed stage.
     */
    private var infoLog: String? = null
    var macros: Set<String>
        private set

    private fun recompile(vertexSource: String, fragmentSource: String) {
        // Without a current GL context, every GL call would be invalid, so nothing changes and the
        // existing program is kept.
        if (!renderer.isGlReady()) {
            Logger.error("Shader.recompile() - gl context not bound")
            return
        }
        if (DebugFlags.enabled) {
            app.gfx.GlUtils.checkGlError("before Shader.recompile()")
        }

        // make sure old program is deleted
        dispose()

        // create new program
        programId = GLES20.glCreateProgram()

        // compile shaders
        var failed = false
        // failed accumulates across both stages, so a vertex error is not masked by a fragment
        // success. Both stages still compile, so each error log gets reported.
        failed = failed or !compileShader(GLES20.GL_VERTEX_SHADER, vertexSource)
        // bind predefined attribute locations
        for (i in 0 until attribCount) {
            GLES20.glBindAttribLocation(programId, i, "attrib$i")
        }
        failed = failed or !compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)

        // link
        val linkStatus = IntArray(1)
        GLES20.glLinkProgram(programId)
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0)
        if (linkStatus[0] != GLES20.GL_TRUE) {
            // If a stage already failed, its compile error was reported, so the resulting link
            // error is not reported a second time.
            if (!failed) {
                val errorLog: String = GLES20.glGetProgramInfoLog(programId)
                Logger.error("Shader $filePath linkage failed:")
                Logger.error(errorLog)
                val logBuilder = CrashReporter
                logBuilder.setString("fileName", filePath)
                logBuilder.setString("macros", joinMacros())
                logBuilder.recordException(IllegalStateException(errorLog))
            }
            GLES20.glDeleteProgram(programId)
            programId = 0
            return
        }

        // bind texture references
        bind()
        for (i in 0 until texCount) {
            val loc = GLES20.glGetUniformLocation(programId, "tex$i")
            // Samplers that the source doesn't declare return -1 and are skipped.
            if (loc >= 0) {
                GLES20.glUniform1i(loc, i)
            }
        }
        GLES20.glUseProgram(0)
        isLinked = !failed
        if (DebugFlags.enabled) {
            app.gfx.GlUtils.checkGlError("Shader.recompile()")
        }
    }

    /**
     * Compiles one stage, attaches it to programId even on failure, and returns whether
     * compilation succeeded. The shader object is deleted right after attaching; GL keeps it alive
     * while it stays attached, so no shader handle outlives this call.
     */
    private fun compileShader(type: Int, source: String): Boolean {
        val compiled = IntArray(1)
        val shader: Int = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
        val ok: Boolean = compiled[0] == GLES20.GL_TRUE
        if (!ok) {
            val errorLog: String = GLES20.glGetShaderInfoLog(shader)
            infoLog = errorLog
            val typeString: String = when (type) {
                GLES20.GL_VERTEX_SHADER -> "Vertex"
                else -> "Fragment"
            }
            Logger.error("$typeString shader \"$filePath\" compilation failed:")
            Logger.error(errorLog)
            val logBuilder = CrashReporter
            logBuilder.setBool("isGlContextBound", renderer.isGlReady())
            logBuilder.setString("fileName", filePath)
            logBuilder.setString("macros", joinMacros())
            logBuilder.setString("errorLog", errorLog)
            logBuilder.recordException(IllegalStateException("Shader compilation failed"))
        }
        GLES20.glAttachShader(programId, shader)
        GLES20.glDeleteShader(shader)
        return ok
    }

    /**
     * Makes this program current; the uniform setters below act on the current program, so call
     * this first. With programId 0 it unbinds any program.
     */
    fun bind() {
        GLES20.glUseProgram(programId)
        if (DebugFlags.enabled) {
            app.gfx.GlUtils.checkGlError("Shader.bind()")
        }
    }

    /**
     * Each setter looks up the location again on every call. count is the number of vectors, so
     * value must hold at least 3 * count floats here, 2 * count and 4 * count in the next two
     * setters.
     */
    fun setUniformVec3Array(name: String, value: FloatArray, count: Int) {
        GLES20.glUniform3fv(getUniformLocation(name), count, value, 0)
    }

    fun setUniformVec2Array(name: String, value: FloatArray, count: Int) {
        GLES20.glUniform2fv(getUniformLocation(name), count, value, 0)
    }

    fun setUniformVec4Array(name: String, value: FloatArray, count: Int) {
        GLES20.glUniform4fv(getUniformLocation(name), count, value, 0)
    }

    fun setUniformFloat(name: String, value: Float) {
        GLES20.glUniform1f(getUniformLocation(name), value)
    }

    fun setUniformInt(name: String, value: Int) {
        GLES20.glUniform1i(getUniformLocation(name), value)
    }

    /**
     * The matrix is passed column-major (transpose false), 4 floats per matrix.
     */
    fun setUniformMatrix2(name: String, value: FloatArray, count: Int) {
        GLES20.glUniformMatrix2fv(getUniformLocation(name), count, false, value, 0)
    }

    /**
     * The matrix is passed column-major (transpose false), 16 floats per matrix.
     */
    fun setUniformMatrix4(name: String, value: FloatArray, count: Int) {
        GLES20.glUniformMatrix4fv(getUniformLocation(name), count, false, value, 0)
    }

    /**
     * Builds macro names separated by spaces for crash reports, in the Set's iteration order and
     * with a trailing space; e.g. {FOG, RAIN} gives "FOG RAIN ".
     */
    fun joinMacros(): String {
        var result = ""
        for (macro in macros) {
            result = result + macro + " "
        }
        return result
    }

    /**
     * Stores the new macro set and rebuilds both stages from the raw sources. E.g. with {FOG} on
     * GL 3, the vertex text becomes "#version 300 es", "#define attribute in", "#define varying
     * out", "#define FOG" and then the source.
     */
    fun applyMacros(macros: Set<String>) {
        this.macros = macros
        val sources = arrayOf<String>(vertexSource, fragmentSource)

        // prepend macros
        var macrosStr = ""
        for (macro in macros) {
            macrosStr = macrosStr + "#define " + macro + "\n"
        }
        // Macros go on first and the version line goes on last, so #version ends up as the very
        // first line, which GLSL requires.
        sources[0] = macrosStr + sources[0]
        sources[1] = macrosStr + sources[1]

        // prepend glsl version
        if (renderer.glVersion == 3) {
            sources[0] = "#define attribute in\n" +
                "#define varying out\n" + sources[0]
            sources[1] = "#define varying in\n" +
                "#define gl_FragColor fragData_0\n" + sources[1]
            sources[0] = "#version 300 es\n" + sources[0]
            sources[1] = "#version 300 es\n" + sources[1]
        } else {
            // For GLSL ES 1.00 the fragment stage maps texture and textureLod to texture2D, so
            // sources can use the newer names.
            sources[1] = "#define texture texture2D\n" +
                "#define textureLod texture2D\n" + sources[1]
            sources[0] = "#version 100\n" + sources[0]
            sources[1] = "#version 100\n" + sources[1]
        }

        // recompile with new sources
        recompile(sources[0], sources[1])
    }

    /**
     * Deletes the program only while a GL context is ready; otherwise the handle is dropped
     * without any GL call. State is reset either way, so a second call does nothing.
     */
    fun dispose() {
        if (programId != 0) {
            if (renderer.isGlReady()) {
                GLES20.glDeleteProgram(programId)
            }
        }
        programId = 0
        isLinked = false
    }

    /**
     * Returns -1 for names the linked program lacks, including uniforms the compiler optimized
     * out. GL ignores glUniform calls at -1, so a wrong name only shows up in the debug log.
     */
    private fun getUniformLocation(name: String): Int {
        val loc: Int = GLES20.glGetUniformLocation(programId, name)
        if (DebugFlags.enabled) {
            if (loc < 0) {
                Logger.error(
                    "getUniformLocation(): Uniform \"" + name +
                        "\" isn't valid for \"" + filePath + "\""
                )
            }
        }
        return loc
    }

    /**
     * Replaces each #include <name> with the text of the named asset file, rescanning from the
     * start after each replacement, so includes inside included files get expanded too. Nested
     * includes are resolved against the same filePath, the top-level file's directory. For a
     * missing file it reports the error and returns the text with that directive and any later
     * ones left in place.
     */
    private fun resolveIncludes(source: String, filePath: String): String {
        var result = source
        while (true) {
            val curPos = result.indexOf("#include")
            if (curPos == -1) {
                return result
            }
            val start = result.indexOf('<', curPos) + 1
            val end: Int = result.indexOf('>', start)
            val fileName = resolvePath(filePath, result.subSequence(start, end).toString())
            // load include file
            val includeSource: String? = TextFileReader.read("assets://$fileName")
            if (includeSource == null) {
                Logger.error("Preprocessor: Can't find shader file: $fileName")
                val logBuilder = CrashReporter
                logBuilder.setString("fileName", fileName)
                logBuilder.recordException(IllegalStateException("Preprocessor: Can't find shader file"))
                return result
            }
            // insert at directive's position
            result = result.replaceRange(curPos, end + 1, includeSource)
        }
    }

    /**
     * Joins a relative include path onto a base directory, e.g. base "shaders/sky" with
     * "../common/fog.glsl" gives "shaders/common/fog.glsl".
     */
    private fun resolvePath(basePath: String, relativePath: String): String {
        var result = ""
        // Trailing slashes of the base are trimmed; an empty or all-slash base leaves result
        // empty.
        for (i in (basePath.length) - 1 downTo 0) {
            if (basePath[i] != '/') {
                result = basePath.substring(0, i + 1)
                break
            }
        }
        var relative = ""
        // Leading slashes of the relative path are dropped.
        for (i in relativePath.indices) {
            if (relativePath[i] != '/') {
                relative = relativePath.substring(i)
                break
            }
        }
        // each leading "../" drops the last directory of the base path
        while (relative.startsWith("../")) {
            relative = relative.substring(3)
            var slashPos = -1
            for (i in (result.length) - 1 downTo 0) {
                if (result[i] == '/') {
                    slashPos = i
                    break
                }
            }
            // With no slash left, the whole remaining base is dropped, so surplus "../" just
            // leaves an empty base.
            result = if (slashPos == -1) "" else result.substring(0, slashPos)
        }
        // An empty base yields the relative path alone, with no leading slash.
        return if (result.isEmpty()) relative else "$result/$relative"
    }

    init {
        this.renderer = renderer
        this.filePath = filePath
        this.macros = macros
        val source = TextFileReader.read("assets://$filePath")
        if (source != null) {
            // The file holds the vertex source, the literal text [FS], then the fragment source.
            // The split is limited to 2 parts, so any later [FS] stays in the fragment text.
            val lines = Regex("\\[FS]").split(source, 2).toTypedArray()
            // Without the marker nothing is compiled and no error is reported, so the shader stays
            // unlinked.
            if (lines.size == 2) {
                // This is the directory part of filePath, empty for a file at the asset root.
                val inputBasePath: String = filePath.substringBeforeLast('/', "")
                vertexSource = resolveIncludes(lines[0], inputBasePath)
                fragmentSource = resolveIncludes(lines[1], inputBasePath)
                applyMacros(macros)
            }
        } else {
            Logger.error("Can't find shader file: $filePath")
            val logBuilder = CrashReporter
            logBuilder.setString("fileName", filePath)
            logBuilder.recordException(IllegalStateException("Can't find shader file"))
        }
    }
}
