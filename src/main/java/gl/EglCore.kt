/*
 * Sets up a per-thread EGL context and manages that thread's surfaces. initContext must be called
 * first: until then the display, config and context are null, and every other method would pass
 * those nulls to EGL. A frame usually goes like this: create a window or pbuffer surface,
 * makeCurrent on it, draw, optionally set a presentation time, then swapBuffers. releaseCurrent
 * unbinds the context and destroySurface disposes of the surface.
 */
package gl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface

/** One render thread's GLES 3 context on EGL14, sharing EglSharedContext's objects. */
class EglCore {
    private var eglDisplay: EGLDisplay? = null
    private var eglConfig: EGLConfig? = null
    private var eglContext: EGLContext? = null

    fun initContext() {
        val shared = EglSharedContext.getInstance()
        eglDisplay = shared.eglDisplay
        eglConfig = shared.eglConfig
        // Passing the shared context as the third argument puts this context in its share group,
        // so textures and framebuffers made on one render thread can be used on the others.
        // CONTEXT_ATTRIBS keeps the client version equal to the shared context's.
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, shared.eglContext, EglSharedContext.CONTEXT_ATTRIBS, 0)
        check(eglContext != null && eglContext != EGL14.EGL_NO_CONTEXT) { "eglCreateContext failed: ${EGL14.eglGetError()}" }
    }

    fun createOffscreenSurface(width: Int, height: Int): EGLSurface {
        // Sizes below 1 are raised to 1, so a request for 0 x 720 makes a 1 x 720 pbuffer instead
        // of failing.
        val attribs = intArrayOf(EGL14.EGL_WIDTH, maxOf(width, 1), EGL14.EGL_HEIGHT, maxOf(height, 1), EGL14.EGL_NONE)
        return checkSurface(EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, attribs, 0))
    }

    /** surface is a Surface or SurfaceTexture. */
    fun createWindowSurface(surface: Any): EGLSurface =
        checkSurface(EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, intArrayOf(EGL14.EGL_NONE), 0))

    private fun checkSurface(surface: EGLSurface?): EGLSurface {
        check(surface != null && surface != EGL14.EGL_NO_SURFACE) { "eglCreateSurface failed: ${EGL14.eglGetError()}" }
        return surface
    }

    fun makeCurrent(surface: EGLSurface) {
        // The same surface is bound for both drawing and reading, and a false result from EGL
        // throws.
        check(EGL14.eglMakeCurrent(eglDisplay, surface, surface, eglContext)) { "eglMakeCurrent failed" }
    }

    fun releaseCurrent() {
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
    }

    /**
     * Returns EGL's result instead of throwing, so the caller decides what a failed swap means.
     */
    fun swapBuffers(surface: EGLSurface): Boolean = EGL14.eglSwapBuffers(eglDisplay, surface)

    fun setPresentationTime(surface: EGLSurface, nsecs: Long) {
        // The timestamp is in nanoseconds and applies to the frame that the next swapBuffers on
        // this surface queues.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, surface, nsecs)
    }

    fun destroySurface(surface: EGLSurface) {
        EGL14.eglDestroySurface(eglDisplay, surface)
    }
}
