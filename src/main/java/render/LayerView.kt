/*
 * A TextureView acts as its own SurfaceTextureListener and hands its surface to a LayerRender. The
 * surface and the renderer can arrive in either order, and whichever comes second binds them while
 * holding the write lock. Size changes store the new width and height and ask the renderer to draw
 * again. Destruction clears the stored surface and asks the renderer to release the view's EGL
 * surface.
 */
package render

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.EGLSurface
import android.view.TextureView
import app.audio.util.LoggerAware
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock

class LayerView(context: Context) : TextureView(context), TextureView.SurfaceTextureListener,
    LoggerAware {

    /**
     * One read-write lock guards layerRender, surfaceTexture, the size fields and eglSurface; plain
     * reads share the read lock.
     */
    private val lock = ReentrantReadWriteLock()

    /**
     * Stays null until setLayerRender is called, so surface callbacks before then only record the
     * surface and its size.
     */
    private var layerRender: LayerRender? = null

    private var surfaceTexture: SurfaceTexture? = null

    /**
     * The JvmName annotations expose the accessors to Java as getEGLSurface and setEGLSurface, and
     * both accessors go through the lock.
     */
    @get:JvmName("getEGLSurface")
    @set:JvmName("setEGLSurface")
    var eglSurface: EGLSurface? = null
        get() {
            lock.readLock().withLock {
                return field
            }
        }
        set(value) {
            lock.writeLock().withLock {
                field = value
            }
        }

    /**
     * Holds the width from the latest available or size-changed callback, and is 0 before the
     * surface exists.
     */
    var viewWidth: Int = 0
        get() {
            lock.readLock().withLock {
                return field
            }
        }
        private set

    var viewHeight: Int = 0
        get() {
            lock.readLock().withLock {
                return field
            }
        }
        private set

    fun release() {
    }

    init {
        // A non-opaque view lets whatever lies behind it show through wherever nothing is drawn.
        isOpaque = false
        // 设置回调
        surfaceTextureListener = this
    }

    fun setLayerRender(layerRender: LayerRender) {
        lock.writeLock().withLock {
            this.layerRender = layerRender
            // A surface that became available before this renderer was set is bound now.
            surfaceTexture?.let { layerRender.bindSurfaceTexture(this, it) }
        }
    }

    override fun onSurfaceTextureAvailable(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        logger.info("LayerView onSurfaceTextureAvailable surface=[{}] width=[{}] height=[{}]", surface, width, height)
        lock.writeLock().withLock {
            viewWidth = width
            viewHeight = height
            surfaceTexture = surface
            // If no LayerRender has been set yet, setLayerRender binds this surface.
            layerRender?.bindSurfaceTexture(this, surface)
        }
    }

    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        logger.info("LayerView onSurfaceTextureSizeChanged surface=[{}] width=[{}] height=[{}]", surface, width, height)
        lock.writeLock().withLock {
            viewWidth = width
            viewHeight = height
            // The redraw is requested only after the new size has been stored.
            layerRender?.requestRender()
        }
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        lock.writeLock().withLock { surfaceTexture = null }
        layerRender?.releaseEglSurface(this, eglSurface)
        // Returning true tells TextureView to release the SurfaceTexture itself after this
        // callback.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }
}
