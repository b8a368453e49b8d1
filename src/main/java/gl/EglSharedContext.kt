/*
 * Lazily creates, once per process, the EGL display connection, an RGBA8888 GLES 3 config and a
 * root context with no surface; EglCore contexts join this context as a share group. getInstance
 * uses double-checked locking on a volatile field, so the first caller's thread pays for
 * eglInitialize and every later caller gets the same object.
 */
package gl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay

/**
 * The one GLES 3 context that every render thread's context shares, so the layers' framebuffer
 * textures can be sampled by the composer on any of them.
 */
class EglSharedContext private constructor() {
    /**
     * This is set before the init block runs, because Kotlin runs property initialisers and init
     * blocks in declaration order.
     */
    val eglDisplay: EGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    val eglConfig: EGLConfig
    val eglContext: EGLContext

    init {
        val version = IntArray(2)
        // The major and minor versions land in version[0] and version[1] and are not used further.
        check(EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) { "eglInitialize failed" }
        eglConfig = chooseConfig(eglDisplay)
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, CONTEXT_ATTRIBS, 0)
        check(eglContext != EGL14.EGL_NO_CONTEXT) { "eglCreateContext failed: ${EGL14.eglGetError()}" }
    }

    companion object {
        private const val EGL_OPENGL_ES3_BIT_KHR = 0x40
        private const val EGL_RECORDABLE_ANDROID = 0x3142
        val CONTEXT_ATTRIBS = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE)

        @Volatile private var instance: EglSharedContext? = null

        fun getInstance(): EglSharedContext =
            instance ?: synchronized(this) { instance ?: EglSharedContext().also { instance = it } }

        /** RGBA8888, GLES 3, window and pbuffer surfaces, recordable for the encoder surfaces. */
        fun chooseConfig(display: EGLDisplay): EGLConfig {
            val attribs = intArrayOf(
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
            )
            val configs = arrayOfNulls<EGLConfig>(1)
            val count = IntArray(1)
            // Asks for at most one matching config; a false return or a zero count throws, so
            // configs[0] is non-null below.
            check(EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) && count[0] > 0) {
                "eglChooseConfig failed"
            }
            return configs[0]!!
        }
    }
}
