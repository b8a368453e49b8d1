/*
 * Renders one source frame per request into the framebuffer of liveLayer.state on a dedicated
 * HandlerThread, then copies that layer texture onto every attached LayerView window. The source
 * is either an external OES texture fed by a SurfaceTexture (renderType 10) or a Bitmap uploaded
 * into a 2D texture. It is drawn through a shader that takes alpha, chromakey and interfere/effect
 * uniforms. The public setters change shared fields under the write lock of mRWLock and post
 * requestRender, and the posted GL work runs on the handler thread. startRenderThread must run
 * first: before it, mHandler is null and every posted task is silently dropped.
 */
package render

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import android.os.Handler
import android.os.HandlerThread
import app.audio.util.LoggerAware
import app.live3.Controller
import com.quavario.omegastudio.MainApp
import gl.EglCore
import gl.EglSharedContext
import gl.GlUtils
import gl.TimeUniformSetter
import com.quavario.omegastudio.R
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * Owns one EGL context with an offscreen surface for the layer pass. liveLayer supplies the target
 * framebuffer and the texture shown in views, and renderType 10 selects the SurfaceTexture path at
 * every point where it is tested.
 */
class LayerRender(val liveLayer: Controller, private val renderType: Int, private val renderName: String) : LoggerAware {
    /**
     * Created once by startRenderThread; tasks posted to mHandler run in order on this thread,
     * which also owns the EGL context.
     */
    private var mHandlerThread: HandlerThread? = null
    private var mHandler: Handler? = null
    private var mGLSurfaceTexture: SurfaceTexture? = null
    private var mSrcFrameBitmap: Bitmap? = null
    /**
     * Wall-clock millisecond stamp of the latest bitmap or index change; mGraphFrameTime records
     * the stamp last uploaded, so drawRender uploads only when this one is newer.
     */
    private var mSrcFrameBitmapTime: Long = 0
    private var mGraphFrameTime: Long = 0
    private var mEGLCore: EglCore? = null
    private var mEGLSurface: EGLSurface? = null
    /**
     * When false, drawRender still clears the layer framebuffer to transparent but draws nothing
     * into it.
     */
    private var mRenderNeedDraw: Boolean = false
    /**
     * Only the write lock is taken in this class, so it acts as one mutex shared by caller threads
     * and the render thread; drawFrameLocked holds it for a whole frame, so setters wait for the
     * current frame to finish.
     */
    private var mRWLock: ReentrantReadWriteLock = ReentrantReadWriteLock()
    /**
     * Texture name of the source, external OES or 2D depending on renderType; it is -1 until
     * initGLEnv creates it, and setFrameSurfaceTexture requires it to be above 0.
     */
    private var mGraphId = -1
    /**
     * A negative index turns drawing off in both frame setters.
     */
    private var mFrameIndex = -1
    private val mDstLayerViews = CopyOnWriteArrayList<LayerView>()
    /**
     * Filled by initRenderProgram; a location of -1, as returned for a uniform the shader lacks,
     * makes the matching glUniform call a silent no-op.
     */
    private var mProgramId = -1
    private var muTexMatrixLoc = -1
    private var muTextureLoc = -1
    private var muTextureAlphaLoc = -1
    private var muChromakeyTypeLoc = -1
    private var muChromakeyAmplitudeLoc = -1
    private var muWidthLoc = -1
    private var muHeightLoc = -1
    private var muPlayTimeLoc = -1
    private var muInterfereArrLoc = -1
    private var muInterfereAmplitudeLoc = -1
    private var muEffectArrLoc = -1
    private var muEffectAmplitudeLoc = -1
    /**
     * Attribute locations are fixed rather than queried: the VAO feeds positions to 0 and texture
     * coordinates to 1, so the shaders must read them at those locations.
     */
    private var maPositionLoc = 0
    private val maTexCoordLoc = 1
    private var mVBOIds: IntArray = intArrayOf()
    private var mVAOId: Int = -1
    /**
     * Stays identity on the bitmap path; on the SurfaceTexture path each new frame overwrites it
     * with the transform from getTransformMatrix.
     */
    private var mTexMatrix = floatArrayOf(
        1.0f, 0.0f, 0.0f, 0.0f,
        0.0f, 1.0f, 0.0f, 0.0f,
        0.0f, 0.0f, 1.0f, 0.0f,
        0.0f, 0.0f, 0.0f, 1.0f
    )
    private var mTextureAlpha = 1.0f
    private var mChromakeyType = 0
    private var mChromakeyAmplitude = 0.0f
    /**
     * Eight int slots uploaded whole to uInterfereArr; applyFilterData sets only slots 0 and 1, so
     * the rest keep their values, and slot 0 is 1 until the first applyFilterData.
     */
    private val mInterfereArr = intArrayOf(1, 0, 0, 0, 0, 0, 0, 0)
    private var mInterfereAmplitude = 0.5f
    /**
     * Uploaded whole to uEffectArr; applyFilterData sets slots 0 to 3, and slot 0 starts at 1.
     */
    private val mEffectArr = intArrayOf(1, 0, 0, 0, 0, 0, 0, 0)
    private var mEffectAmplitude = 0.5f
    private var mDrawProgramId = -1
    private var muDrawTexMatrixLoc = -1
    private var muDrawTextureLoc = -1
    /**
     * Identity in this class, so the view pass samples the layer texture untransformed.
     */
    private var mDrawTexMatrix = floatArrayOf(
        1.0f, 0.0f, 0.0f, 0.0f,
        0.0f, 1.0f, 0.0f, 0.0f,
        0.0f, 0.0f, 1.0f, 0.0f,
        0.0f, 0.0f, 0.0f, 1.0f
    )
    private val mTimer = TimeUniformSetter()
    private val BYTES_PER_FLOAT = 4
    private val BYTES_PER_SHORT = 2
    private val POSITION_COMPONENTS = 3
    private val TEX_COORD_COMPONENTS = 2
    /**
     * Full-viewport quad in clip space with x, y, z per vertex; each corner pairs with the texture
     * coordinate at the same index, e.g. vertex 3 at (1,1) maps to texcoord (1,1).
     */
    private val mVertexCoords = floatArrayOf(
        -1.0f, -1.0f,  0.0f,
        1.0f, -1.0f,  0.0f,
        -1.0f,  1.0f,  0.0f,
        1.0f,  1.0f,  0.0f
    )
    private val mTexCoords = floatArrayOf(
        0.0f, 0.0f,
        1.0f, 0.0f,
        0.0f, 1.0f,
        1.0f, 1.0f
    )
    /**
     * Two counter-clockwise triangles: 0,1,2 covers the lower-left half and 1,3,2 the upper-right
     * half.
     */
    private val mIndices = shortArrayOf(0, 1, 2, 1, 3, 2)
    /**
     * GL uploads need direct, native-order buffers; position is reset to 0 so glBufferData reads
     * from the first element.
     */
    private val mVertexBuffer: FloatBuffer = ByteBuffer.allocateDirect(mVertexCoords.size * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
        put(mVertexCoords)
        position(0)
    }
    private val mTexCoordBuffer: FloatBuffer = ByteBuffer.allocateDirect(mTexCoords.size * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
        put(mTexCoords)
        position(0)
    }
    private val mIndexBuffer: ShortBuffer = ByteBuffer.allocateDirect(mIndices.size * BYTES_PER_SHORT).order(ByteOrder.nativeOrder()).asShortBuffer().apply {
        put(mIndices)
        position(0)
    }

    /**
     * Changes only the size used by later layer passes: liveLayer.state is resized to it in
     * drawRender, but the offscreen EGL surface keeps the size it was created with.
     */
    fun setFrameSize(width: Int, height: Int) {
        logger.info("LayerRender setFrameSize width=[{}] height=[{}]", width, height)
        val writeLock = mRWLock.writeLock()
        writeLock.lock()
        try {
            mSrcFrameWidth = width
            mSrcFrameHeight = height
            requestRender()
        } finally {
            writeLock.unlock()
        }
    }

    /**
     * Runs on the render thread after the init task posted earlier on the same looper, which is
     * why mGraphId is already set. If mGraphId is not above 0, no SurfaceTexture is created and
     * listener is never called.
     */
    fun setFrameSurfaceTexture(width: Int, height: Int, listener: (surfaceTexture: SurfaceTexture) -> Unit) {
        mHandler?.post {
            logger.info("LayerRender setFrameSurfaceTexture width=[{}] height=[{}]", width, height)
            val writeLock = mRWLock.writeLock()
            writeLock.lock()
            try {
                mSrcFrameWidth = width
                mSrcFrameHeight = height
                if (mGraphId > 0) {
                    mGLSurfaceTexture = SurfaceTexture(mGraphId).also {
                        it.setDefaultBufferSize(mSrcFrameWidth, mSrcFrameHeight)
                        // Each producer frame is latched into the OES texture, its transform
                        // copied into mTexMatrix and drawing turned on, all under the lock;
                        // requestRender is posted after the lock is released.
                        it.setOnFrameAvailableListener { surfaceTex ->
                            val wl = mRWLock.writeLock()
                            wl.lock()
                            try {
                                mGLSurfaceTexture?.apply {
                                    updateTexImage()
                                    getTransformMatrix(mTexMatrix)
                                }
                                mRenderNeedDraw = true
                            } finally {
                                wl.unlock()
                            }
                            requestRender()
                        }
                       // Hands the SurfaceTexture to the caller for its producer while the write
                       // lock is still held.
                       listener.invoke(it)
                    }
                }
            } finally {
                writeLock.unlock()
            }
        }
    }

    /**
     * Maps a percentage to one decimal, rounding half up: 57 gives 0.57 and then 0.6, 4 gives 0.0.
     * Nothing clamps it, so 150 gives 1.5. No render is requested; the value is used on the next
     * frame.
     */
    fun setTextureAlpha(percentAlpha: Int) {
        val writeLock = mRWLock.writeLock()
        writeLock.lock()
        try {
            mTextureAlpha = BigDecimal(percentAlpha / 100.0).setScale(1, RoundingMode.HALF_UP).toFloat()
        } finally {
            writeLock.unlock()
        }
    }

    /**
     * Same percent-to-one-decimal rounding as setTextureAlpha, also without requesting a render.
     */
    fun setChromakeyAmplitude(percentAmplitude: Int) {
        val writeLock = mRWLock.writeLock()
        writeLock.lock()
        try {
            mChromakeyAmplitude = BigDecimal(percentAmplitude / 100.0).setScale(1, RoundingMode.HALF_UP).toFloat()
        } finally {
            writeLock.unlock()
        }
    }

    /**
     * Passed unchanged to uChromakeyType on the next frame.
     */
    fun setChromakeyType(chromakeyType: Int) {
        val writeLock = mRWLock.writeLock()
        writeLock.lock()
        try {
            mChromakeyType = chromakeyType
        } finally {
            writeLock.unlock()
        }
    }

    /**
     * Sets flags by exact string match: in interfereList, wave sets slot 0 and breathe slot 1; in
     * effectList, magnifier, tornado, noise and soul set slots 0 to 3. Other names are ignored.
     * For example, effectList [noise] gives mEffectArr 0,0,1,0 with slots 4 to 7 untouched.
     * Amplitudes are copied as given.
     */
    fun applyFilterData(filterData: LayerRenderFilter) {
        val writeLock = mRWLock.writeLock()
        writeLock.lock()
        try {
            mInterfereArr[0] = if (filterData.interfereList.contains("wave")) 1 else 0
            mInterfereArr[1] = if (filterData.interfereList.contains("breathe")) 1 else 0
            mEffectArr[0] = if (filterData.effectList.contains("magnifier")) 1 else 0
            mEffectArr[1] = if (filterData.effectList.contains("tornado")) 1 else 0
            mEffectArr[2] = if (filterData.effectList.contains("noise")) 1 else 0
            mEffectArr[3] = if (filterData.effectList.contains("soul")) 1 else 0
            mInterfereAmplitude = filterData.interfereAmplitude
            mEffectAmplitude = filterData.effectAmplitude
        } finally {
            writeLock.unlock()
        }
    }

    /**
     * Forces drawing on or off and requests a frame; with false, the next frame publishes a
     * cleared, transparent layer.
     */
    fun setRenderNeedDraw(data: Boolean) {
        logger.info("LayerRender setRenderNeedDraw data=[{}]", data)
        val writeLock = mRWLock.writeLock()
        writeLock.lock()
        try {
            mRenderNeedDraw = data
            requestRender()
        } finally {
            writeLock.unlock()
        }
    }

    /**
     * Does nothing after the first call. The init task holds the EglSharedContext instance monitor
     * while building the context, so it cannot overlap other code synchronized on that instance;
     * width and height fix the offscreen surface size.
     */
    fun startRenderThread(width: Int =  1080, height: Int = 1920) {
        if (mHandlerThread == null) {
            mHandlerThread = HandlerThread("RenderThread-$renderName").apply {
                start()
            }
            mHandler = Handler(mHandlerThread!!.looper).apply {
                post {
                    synchronized(EglSharedContext.getInstance()) {
                        val writeLock = mRWLock.writeLock()
                        writeLock.lock()
                        try {
                            mSrcFrameWidth = width
                            mSrcFrameHeight = height
                            initGLEnv()
                        } finally {
                            writeLock.unlock()
                        }
                    }
                }
            }
        }
    }

    /**
     * Links the view back to this renderer and appends it; the copy-on-write list lets a frame
     * already iterating keep its snapshot. Adding the same view twice lists it twice.
     */
    fun addDstLayerView(layerView: LayerView) {
        val writeLock = mRWLock.writeLock()
        writeLock.lock()
        try {
            layerView.setLayerRender(this)
            mDstLayerViews.add(layerView)
            logger.info("LayerRender addDstLayerView layerView=[{}]", layerView)
        } finally {
            writeLock.unlock()
        }
    }

    /**
     * Creates the view's window surface on the render thread with this renderer's context; if
     * mEGLCore is still null the view gets no surface.
     */
    fun bindSurfaceTexture(layerView: LayerView, surfaceTexture: SurfaceTexture) {
        mHandler?.post {
            mEGLCore?.also {
                layerView.eglSurface = it.createWindowSurface(surfaceTexture)
            }
        }
    }

    /**
     * Destroys the surface on the render thread, where frames use it, and clears the view's
     * reference so drawDstLayerView skips that view.
     */
    fun releaseEglSurface(layerView: LayerView, eglSurface: EGLSurface?) {
        if (eglSurface == null) {
            return
        }
        mHandler?.post {
            mEGLCore?.also {
                it.destroySurface(eglSurface)
                layerView.eglSurface = null
            }
        }
    }

    /**
     * Draws the views in list order; each one switches the current surface.
     */
    fun drawDstLayerViews() {
        if (mDstLayerViews.isEmpty()) {
            logger.error("LayerRender drawDstLayerView mDstLayerViewList is empty")
            return
        }
        mDstLayerViews.forEach { drawDstLayerView(it) }
    }

    /**
     * Skips views without an EGL surface or with a non-positive size. The view pass samples
     * liveLayer.state.textureId, the texture behind the framebuffer drawRender just filled,
     * through the draw program and the shared VAO.
     */
    private fun drawDstLayerView(layerView: LayerView) {
        val eglCore = mEGLCore ?: return
        val layerViewEGLSurface = layerView.eglSurface ?: run {
            logger.warn("LayerRender drawDstLayerViewItem layerViewEGLSurface is null")
            return
        }
        val width = layerView.viewWidth
        val height = layerView.viewHeight
        if (width <= 0 || height <= 0) {
            logger.warn("LayerRender drawDstLayerViewItem width=[{}] height=[{}]", width, height)
            return
        }
        // Moves the context from the offscreen surface onto this view's window; a context has one
        // current surface at a time.
        eglCore.releaseCurrent()
        eglCore.makeCurrent(layerViewEGLSurface)

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        GLES20.glViewport(0, 0, width, height)

        GLES20.glUseProgram(mDrawProgramId)
        GLES30.glBindVertexArray(mVAOId)

        GLES20.glUniformMatrix4fv(muDrawTexMatrixLoc, 1, false, mDrawTexMatrix, 0)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, liveLayer.state.textureId)
        GLES20.glUniform1i(muDrawTextureLoc, 0)

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndices.size, GLES20.GL_UNSIGNED_SHORT, 0)

        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            logger.error("LayerRender drawDstLayerViewItem glError=[{}]", error)
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES30.glBindVertexArray(0)
        GLES20.glUseProgram(0)

        // The presentation time is taken from System.nanoTime just before the swap.
        eglCore.setPresentationTime(layerViewEGLSurface, System.nanoTime())
        eglCore.swapBuffers(layerViewEGLSurface)

        layerView.release()
    }

    /**
     * Returns false without drawing when GL is not set up or the size is not positive, and
     * drawFrame then skips the views. True means the layer framebuffer holds this frame, drawn or
     * cleared.
     */
    fun drawRender(): Boolean {
        if (!mRenderGLEnvIsInited) {
            logger.error("LayerRender drawRender mRenderGLEnvIsInited is false")
            return false
        }
        val eglCore = mEGLCore ?: run {
            logger.error("LayerRender drawRender EGLCore is null")
            return false
        }
        val eglSurface = mEGLSurface ?: run {
            logger.error("LayerRender drawRender EGLCore is null")
            return false
        }
        if (mSrcFrameWidth <= 0 || mSrcFrameHeight <= 0) {
            logger.warn("LayerRender drawRender mSrcFrameWidth=[{}] mSrcFrameHeight=[{}]", mSrcFrameWidth, mSrcFrameHeight)
            return false
        }

        // The offscreen surface is made current only to bind the context; output goes to the
        // framebuffer bound below.
        eglCore.releaseCurrent()
        eglCore.makeCurrent(eglSurface)

        // Resizes the layer target to the source size before binding it, so the viewport below
        // covers the whole framebuffer.
        liveLayer.state.resize(mSrcFrameWidth, mSrcFrameHeight, false)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, liveLayer.state.framebufferId)
        val fboStatus = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        // The default framebuffer is restored before returning, so later passes do not draw into
        // the incomplete one.
        if (fboStatus != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            logger.error("LayerRender drawRender fboStatus=[{}]", fboStatus)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            return false
        }

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        GLES20.glViewport(0, 0, mSrcFrameWidth, mSrcFrameHeight)

        // The clear above already ran, so with drawing off the views still receive a fully
        // transparent layer.
        if (!mRenderNeedDraw) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            return true
        }

        GLES20.glUseProgram(mProgramId)
        GLES30.glBindVertexArray(mVAOId)

        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, mTexMatrix, 0)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // Render type 10 samples an external OES texture fed by a SurfaceTexture; others upload a bitmap
        if (renderType == 10) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mGraphId)
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mGraphId)
            // Uploads only when a newer stamp arrived; otherwise the texture keeps its last
            // upload. setFrameBitmapIndex moves the stamp forward with the same bitmap, so that
            // bitmap is uploaded again.
            if (mGraphFrameTime < mSrcFrameBitmapTime) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mSrcFrameBitmap, 0)
                mGraphFrameTime = mSrcFrameBitmapTime
            }
        }
        GLES20.glUniform1i(muTextureLoc, 0)
        GLES20.glUniform1f(muTextureAlphaLoc, mTextureAlpha)
        GLES20.glUniform1i(muChromakeyTypeLoc, mChromakeyType)
        GLES20.glUniform1f(muChromakeyAmplitudeLoc, mChromakeyAmplitude)

        GLES20.glUniform1f(muWidthLoc, mSrcFrameWidth.toFloat())
        GLES20.glUniform1f(muHeightLoc, mSrcFrameHeight.toFloat())
        mTimer.setTimeUniform(muPlayTimeLoc)
        // The whole eight-slot arrays are sent, with the count taken from the array size.
        GLES20.glUniform1iv(muInterfereArrLoc, mInterfereArr.size, mInterfereArr, 0)
        GLES20.glUniform1f(muInterfereAmplitudeLoc, mInterfereAmplitude)
        GLES20.glUniform1iv(muEffectArrLoc, mEffectArr.size, mEffectArr, 0)
        GLES20.glUniform1f(muEffectAmplitudeLoc, mEffectAmplitude)

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndices.size, GLES20.GL_UNSIGNED_SHORT, 0)

        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            logger.error("LayerRender drawRender glError=[{}]", error)
        }

        // Unbinds the same target that was bound, since OES and 2D are separate binding points.
        if (renderType == 10) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        }
        GLES30.glBindVertexArray(0)
        GLES20.glUseProgram(0)

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)

        return true
    }

    /**
     * Runs once, on the render thread. The context must be current before any GL object is
     * created, and the vertex buffers must exist before initVertexArray records them into the VAO.
     */
    private fun initGLEnv() {
        if (mRenderGLEnvIsInited) {
            return
        }
        initGLRenderEGLSurface()
        mEGLCore?.also { eglCore ->
            mEGLSurface?.also { eglSurface ->
                eglCore.releaseCurrent()
                eglCore.makeCurrent(eglSurface)
            }
        }
        mGraphId = if (renderType == 10) {
            GlUtils.createExternalTexture()
        } else {
            GlUtils.createTexture()
        }
        initRenderProgram()
        initVertexBuffers()
        initVertexArray()
        initDrawProgram()
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            logger.error("LayerRender initGLEnv glError=[{}]", error)
        } else {
            logger.info("LayerRender initGLEnv success")
        }
        mRenderGLEnvIsInited = true
    }

    private var mRenderGLEnvIsInited: Boolean = false
    private var mSrcFrameWidth: Int = 0
    private var mSrcFrameHeight: Int = 0

    /**
     * Creates the context and offscreen surface only when missing, sized from mSrcFrameWidth and
     * mSrcFrameHeight as set by startRenderThread.
     */
    private fun initGLRenderEGLSurface() {
        logger.info("LayerRender initGLRenderEGLSurface begin")
        if (mEGLCore == null) {
            mEGLCore = EglCore().also {
                it.initContext()
            }
        }
        mEGLCore?.also {
            if (mEGLSurface == null) {
                mEGLSurface = it.createOffscreenSurface(mSrcFrameWidth, mSrcFrameHeight)
            }
        }
        logger.info("LayerRender initGLRenderEGLSurface end")
    }

    /**
     * renderType 10 takes the OES shader pair, which samples an external texture; any other type
     * takes the 2D pair. The uniform names below must match both sources.
     */
    private fun initRenderProgram() {
        var vertexShaderResId = R.raw.layer_render_v_s
        var fragmentShaderResId = R.raw.layer_render_f_s
        if (renderType == 10) {
            vertexShaderResId = R.raw.layer_render_oes_v_s
            fragmentShaderResId = R.raw.layer_render_oes_f_s
        }
        val vertexShaderString = GlUtils.readRawResource(MainApp.getAppContext(), vertexShaderResId)
        val fragmentShaderString = GlUtils.readRawResource(MainApp.getAppContext(), fragmentShaderResId)
        mProgramId = GlUtils.createProgram(vertexShaderString, fragmentShaderString)
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramId, "uTexMatrix")
        muTextureLoc = GLES20.glGetUniformLocation(mProgramId, "uTexture")
        muTextureAlphaLoc = GLES20.glGetUniformLocation(mProgramId, "uTextureAlpha")
        muChromakeyTypeLoc = GLES20.glGetUniformLocation(mProgramId, "uChromakeyType")
        muChromakeyAmplitudeLoc = GLES20.glGetUniformLocation(mProgramId, "uChromakeyAmplitude")
        muWidthLoc = GLES20.glGetUniformLocation(mProgramId, "uWidth")
        muHeightLoc = GLES20.glGetUniformLocation(mProgramId, "uHeight")
        muPlayTimeLoc = GLES20.glGetUniformLocation(mProgramId, "uPlayTime")
        muInterfereArrLoc = GLES20.glGetUniformLocation(mProgramId, "uInterfereArr")
        muInterfereAmplitudeLoc = GLES20.glGetUniformLocation(mProgramId, "uInterfereAmplitude")
        muEffectArrLoc = GLES20.glGetUniformLocation(mProgramId, "uEffectArr")
        muEffectAmplitudeLoc = GLES20.glGetUniformLocation(mProgramId, "uEffectAmplitude")
    }

    /**
     * Deletes any earlier VAO first. While the VAO is bound it records each attribute's buffer and
     * layout, so unbinding GL_ARRAY_BUFFER afterwards is harmless. The element buffer binding is
     * also stored in the VAO, so it is bound before the VAO is unbound, and glDrawElements can
     * then use offset 0.
     */
    private fun initVertexArray() {
        if (mVAOId > 0) {
            GLES30.glDeleteVertexArrays(1, intArrayOf(mVAOId), 0)
            mVAOId = -1
        }

        val vaos = IntArray(1)
        GLES30.glGenVertexArrays(1, vaos, 0)
        mVAOId = vaos[0]
        GLES30.glBindVertexArray(mVAOId)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVBOIds[0])
        GLES20.glEnableVertexAttribArray(maPositionLoc)
        // Stride is 3 floats of 4 bytes, 12 bytes per vertex; texture coordinates use 2 times 4, 8
        // bytes.
        GLES20.glVertexAttribPointer(maPositionLoc, POSITION_COMPONENTS, GLES20.GL_FLOAT, false, POSITION_COMPONENTS * BYTES_PER_FLOAT, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVBOIds[1])
        GLES20.glEnableVertexAttribArray(maTexCoordLoc)
        GLES20.glVertexAttribPointer(maTexCoordLoc, TEX_COORD_COMPONENTS, GLES20.GL_FLOAT, false, TEX_COORD_COMPONENTS * BYTES_PER_FLOAT, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mVBOIds[2])
        GLES30.glBindVertexArray(0)
    }

    /**
     * Buffer 0 holds positions, 1 texture coordinates and 2 indices: 12 floats take 48 bytes, 8
     * floats 32 bytes and 6 shorts 12 bytes.
     */
    private fun initVertexBuffers() {
        mVBOIds = IntArray(3)
        GLES20.glGenBuffers(mVBOIds.size, mVBOIds, 0)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVBOIds[0])
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mVertexCoords.size * BYTES_PER_FLOAT, mVertexBuffer, GLES20.GL_STATIC_DRAW)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVBOIds[1])
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mTexCoords.size * BYTES_PER_FLOAT, mTexCoordBuffer, GLES20.GL_STATIC_DRAW)

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mVBOIds[2])
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIndices.size * BYTES_PER_SHORT, mIndexBuffer, GLES20.GL_STATIC_DRAW)
    }

    /**
     * Second program used only by the view pass; it samples a 2D texture through uTexMatrix.
     */
    private fun initDrawProgram() {
        val vertexShaderResId = R.raw.live_layer_view_draw_v_s
        val fragmentShaderResId = R.raw.live_layer_view_draw_f_s
        val vertexShaderString = GlUtils.readRawResource(MainApp.getAppContext(), vertexShaderResId)
        val fragmentShaderString = GlUtils.readRawResource(MainApp.getAppContext(), fragmentShaderResId)
        mDrawProgramId = GlUtils.createProgram(vertexShaderString, fragmentShaderString)
        muDrawTexMatrixLoc = GLES20.glGetUniformLocation(mDrawProgramId, "uTexMatrix")
        muDrawTextureLoc = GLES20.glGetUniformLocation(mDrawProgramId, "uTexture")
    }

    /**
     * Each call posts its own frame, so several calls before the thread runs them produce several
     * frames; before startRenderThread nothing is posted.
     */
    fun requestRender() {
        mHandler?.post {
            drawFrameLocked()
        }
    }

    /**
     * Selects an index without a new bitmap; the fresh stamp makes drawRender re-upload the
     * current bitmap.
     */
    fun setFrameBitmapIndex(index: Int) {
        logger.info("LayerRender setFrameBitmap index=[{}]", index)
        val writeLock = mRWLock.writeLock()
        writeLock.lock()
        try {
            mFrameIndex = index
            mSrcFrameBitmapTime = System.currentTimeMillis()
            mRenderNeedDraw = mFrameIndex >= 0
            requestRender()
        } finally {
            writeLock.unlock()
        }
    }

    /**
     * A repeated index is ignored, so a different bitmap under the same index is dropped. The
     * reference is stored and uploaded later on the render thread.
     */
    fun setFrameBitmap(index: Int, bitmap: Bitmap) {
        val writeLock = mRWLock.writeLock()
        writeLock.lock()
        try {
            if (index != mFrameIndex) {
                mFrameIndex = index
                mSrcFrameBitmap = bitmap
                mSrcFrameBitmapTime = System.currentTimeMillis()
                mRenderNeedDraw = mFrameIndex >= 0
                requestRender()
            }
        } finally {
            writeLock.unlock()
        }
    }

    /**
     * Holds the write lock for the whole frame so setters cannot change size, bitmap or uniforms
     * partway through.
     */
    private fun drawFrameLocked() {
        val writeLock = mRWLock.writeLock()
        writeLock.lock()
        try {
            drawFrame()
        } finally {
            writeLock.unlock()
        }
    }

    /**
     * A failed layer pass skips both the views and liveLayer.clear().
     */
    private fun drawFrame() {
        val drawGraphResult = drawRender()
        if (!drawGraphResult) {
            logger.warn("LayerRender onDrawFrame drawRender failed")
            return
        }
        drawDstLayerViews()
        liveLayer.clear()
    }

}
