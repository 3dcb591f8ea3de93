/*
 * Wraps OpenGL ES 3.0 setup: creating textures with fixed sampling settings, reading raw resources
 * as text, and compiling and linking shader programs. createProgram runs compileShader for each
 * stage and signals any failure by returning 0, so callers must test for 0. The GL calls need a
 * current context on the calling thread.
 */
package app.media.thumbnail

import android.content.Context
import android.opengl.GLES30
import android.util.Log
import java.io.InputStreamReader

object GlUtil {

    /**
     * Fills textures with new names, then for each sets linear magnification, nearest minification
     * and edge clamping, and unbinds it so no texture stays bound to target.
     */
    @JvmStatic
    fun createTextures(target: Int, textures: IntArray) {
        GLES30.glGenTextures(textures.size, textures, 0)

        for (texture in textures) {
            GLES30.glBindTexture(target, texture)

            GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
            GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST)

            GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
            GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)

            GLES30.glBindTexture(target, 0)
        }
    }

    /**
     * Reads the whole raw resource as UTF-8 text.
     */
    fun readRawResource(context: Context, rawId: Int): String {
        val reader = InputStreamReader(
            context.resources.openRawResource(rawId),
            Charsets.UTF_8
        )
        val text = reader.readText()
        StreamUtils.closeQuietly(reader)
        return text
    }

    @JvmStatic
    fun createProgram(vertexSource: String?, fragmentSource: String?): Int {
        val linkStatus = IntArray(1)

        // The vertex shader is compiled first; a failure in either stage returns 0 before any
        // program is created.
        val vertexShader = compileShader(vertexSource, GLES30.GL_VERTEX_SHADER)
        if (vertexShader == 0) {
            AppUtils.logDefault(msg = "Vertex Shader Failed")
            return 0
        }
        val fragmentShader = compileShader(fragmentSource, GLES30.GL_FRAGMENT_SHADER)
        if (fragmentShader == 0) {
            AppUtils.logDefault(msg = "Fragment Shader Failed")
            return 0
        }
        val program = GLES30.glCreateProgram()
        GLES30.glAttachShader(program, vertexShader)
        GLES30.glAttachShader(program, fragmentShader)
        GLES30.glLinkProgram(program)
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linkStatus, 0)
        // GL reports a successful link as a positive status; on failure the program and both
        // shaders are deleted.
        if (linkStatus[0] > 0) {
            //没有错误
        } else {
            AppUtils.logDefault(msg = "Linking Failed")
            AppUtils.logDefault(msg = "reason==${GLES30.glGetProgramInfoLog(program)}")
            GLES30.glDeleteProgram(program)
            GLES30.glDeleteShader(vertexShader)
            GLES30.glDeleteShader(fragmentShader)
            return 0
        }
        // After a successful link the program works without the shader objects, so they are
        // deleted here.
        GLES30.glDeleteShader(vertexShader)
        GLES30.glDeleteShader(fragmentShader)
        return program
    }

    fun compileShader(shaderCode: String?, type: Int): Int {
        val compiled = IntArray(1)
        val shader = GLES30.glCreateShader(type)

        GLES30.glShaderSource(shader, shaderCode)
        GLES30.glCompileShader(shader)
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compiled, 0)

        // Unlike the logDefault calls, this failure reason is actually written to the Android log.
        if (compiled[0] == 0) {
            val reason = GLES30.glGetShaderInfoLog(shader)
            Log.e("CJY==Load Shader Failed", """
                    Compilation
                    $reason
                    """.trimIndent())

            return 0
        }

        return shader
    }

}
