/*
 * Provides GL helpers. Apart from readRawResource, they need a current GLES context on the calling
 * thread. They build linked programs from shader text, make linear clamp-to-edge textures, pair a
 * texture with a framebuffer for off-screen drawing, and build texture-coordinate matrices. Every
 * helper that binds a texture or framebuffer binds 0 again before returning, so the caller finds
 * no binding left behind.
 */
package gl

import android.content.Context
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix

object GlUtils {

    /**
     * Reads the whole resource as text; use closes the stream even when reading throws.
     */
    fun readRawResource(context: Context, resId: Int): String =
        context.resources.openRawResource(resId).bufferedReader().use { it.readText() }

    /** Compiles and links both shaders; a compile or link failure throws with GL's log. */
    fun createProgram(vertexShader: String, fragmentShader: String): Int {
        val vs = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader)
        val fs = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader)
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vs)
        GLES20.glAttachShader(program, fs)
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        // Deleting attached shaders only flags them; GL frees them when the program is deleted, so
        // the linked program is unaffected.
        GLES20.glDeleteShader(vs)
        GLES20.glDeleteShader(fs)
        if (status[0] != GLES20.GL_TRUE) {
            val log = GLES20.glGetProgramInfoLog(program)
            // The program is deleted before throwing, so a failed link leaves no program object;
            // its shaders were already flagged above.
            GLES20.glDeleteProgram(program)
            throw IllegalStateException("link failed: $log")
        }
        return program
    }

    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] != GLES20.GL_TRUE) {
            val log = GLES20.glGetShaderInfoLog(shader)
            GLES20.glDeleteShader(shader)
            throw IllegalStateException("compile failed: $log")
        }
        return shader
    }

    fun createTexture(): Int = newTexture(GLES20.GL_TEXTURE_2D)

    fun createExternalTexture(): Int = newTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)

    private fun newTexture(target: Int): Int {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        // Parameters apply to whichever texture is bound on target, so the new id is bound first
        // and unbound afterwards.
        GLES20.glBindTexture(target, ids[0])
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glBindTexture(target, 0)
        return ids[0]
    }

    /** An RGBA texture of width x height attached to a new framebuffer: (framebuffer, texture). */
    fun createFramebufferWithTexture(width: Int, height: Int): Pair<Int, Int> {
        val texture = createTexture()
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        // A null pixel pointer only allocates width x height RGBA storage; the contents are
        // undefined until something renders into the texture.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        val ids = IntArray(1)
        GLES20.glGenFramebuffers(1, ids, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0])
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0)
        // After this unbind, draws go to the default framebuffer until the caller binds this one.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        return Pair(ids[0], texture)
    }

    /**
     * A copy of matrix turned by rotation degrees about the texture's centre and mirrored as asked,
     * for texture coordinates in 0..1.
     */
    fun createTextureMatrix(matrix: FloatArray, rotation: Int, flipX: Boolean, flipY: Boolean): FloatArray {
        val result = matrix.copyOf()
        // android.opengl.Matrix multiplies each step on the right, so a coordinate meets these
        // steps from last to first. It is shifted by -0.5 to centre it on the origin, flipped,
        // rotated, shifted back, and then transformed by the original matrix. With rotation 0 and
        // flipX, s = 0.2 becomes -0.3, then 0.3, then 0.8, so s turns into 1 - s. With rotation 90
        // and no flips, (1, 0.5) becomes (0.5, 0), then (0, 0.5), then (0.5, 1).
        Matrix.translateM(result, 0, 0.5f, 0.5f, 0f)
        Matrix.rotateM(result, 0, rotation.toFloat(), 0f, 0f, 1f)
        Matrix.scaleM(result, 0, if (flipX) -1f else 1f, if (flipY) -1f else 1f, 1f)
        Matrix.translateM(result, 0, -0.5f, -0.5f, 0f)
        return result
    }
}
