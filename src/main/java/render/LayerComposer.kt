/*
 * Composites four source layers (background, window video, device camera, image) into one frame
 * with OpenGL ES, then can read that frame back for a device. Each renderFrame call on the GL
 * thread first builds programs, buffers and VAOs once. Throttled to the target frame rate, it then
 * draws the four textures into renderTarget at rectangles taken from the latest LiveMetaInfo. Next
 * it draws renderTarget through a second program into the smaller dstTarget. When readback is on,
 * it copies dstTarget's pixels into a byte array and passes it to a single-thread coroutine.
 * Layout metadata arrives through updateMeta and is swapped under a read-write lock, and both
 * passes share one set of vertex, texture-coordinate and index buffers.
 */
package render

import android.opengl.GLES20
import android.opengl.GLES30
import app.audio.util.LoggerAware
import com.quavario.omegastudio.R
import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.model.LiveMetaInfo
import gl.GlUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

class LayerComposer : LoggerAware {
    companion object {
        @Volatile
        private var instance: LayerComposer? = null
        /**
         * Volatile field plus a second null check inside synchronized: concurrent first callers
         * create at most one instance, and later callers skip the lock.
         */
        fun getInstance(): LayerComposer {
            return instance ?: synchronized(this) {
                instance ?: LayerComposer().also { instance = it }
            }
        }
    }

    /**
     * Set by initGlEnv at the end of its one-time setup even when that setup logged a GL error, so
     * setup is not retried.
     */
    var initialized = false

    /**
     * Time in milliseconds of the last frame that passed the throttle in renderFrame; the initial
     * 0 lets the first call draw.
     */
    var lastRenderTime = 0L
    /**
     * Source layers sampled by drawRenderFrame on texture units 0 to 3 in this order; only their
     * textureId is read here, so they must hold content before renderFrame runs.
     */
    var bgTexture: RenderTarget = RenderTarget()
    var videoTexture: RenderTarget = RenderTarget()
    var cameraTexture: RenderTarget = RenderTarget()
    var imageTexture: RenderTarget = RenderTarget()

    // 源视频合成入口
    // 输入:
    // 1:背景视频 RenderTarget
    // 2:窗口视频 RenderTarget
    // 3:设备视频 RenderTarget
    // 4:图片材质 RenderTarget
    // 输出:
    // 1:RenderTarget
    var renderWidth = 1920
    /**
     * Size of renderTarget and of the compositing viewport, applied through resize on every drawn
     * frame.
     */
    var renderHeight = 1080
    var renderTarget: RenderTarget = RenderTarget()
    var renderProgram: Int = -1
    var texMatrixLocation: Int = -1
    var bgTextureLocation: Int = -1
    var bgBoundsLocation: Int = -1
    var videoTextureLocation: Int = -1
    var videoBoundsLocation: Int = -1
    var cameraTextureLocation: Int = -1
    var cameraBoundsLocation: Int = -1
    var imageTextureLocation: Int = -1
    var imageBoundsLocation: Int = -1
    /**
     * Three GL buffer names filled by createVertexBuffers: index 0 positions, 1 texture
     * coordinates, 2 indices. The array is empty until then, so either VAO setup method throws an
     * index error if it runs first.
     */
    var vertexBuffers: IntArray = IntArray(0)
    /**
     * -1 means no VAO yet; setupRenderVao deletes any positive id before making a new one.
     */
    var renderVao: Int = -1

    // 目标输出合成入口
    // 输入:
    // 1:源视频合成 RenderTarget
    // 输出:
    // 1:RenderTarget
    var outputWidth = 1920
    var outputHeight = 1080
    /**
     * initGlEnv sizes this to outputWidth by outputHeight, but drawDstFrame resizes it to
     * readWidth by readHeight on each drawn frame.
     */
    var dstTarget: RenderTarget = RenderTarget()
    var dstProgram: Int = -1
    var dstTextureLocation: Int = -1
    var dstOffsetLocation: Int = -1
    var dstVao: Int = -1

    // 大于 0 时将目标帧回读并发送到设备
    var readbackRgba = 0

    // 回读区域：宽为输出宽度的 1/4，高为输出高度的 3/2，每像素 RGBA 4 字节
    var readWidth = outputWidth / 4
    /**
     * Both are computed once at construction from the initial output size, and later changes to
     * outputWidth or outputHeight update neither these nor pixelBuffer; defaults give 480 by 1620.
     */
    var readHeight = outputHeight * 3 / 2
    /**
     * 480 × 1620 × 4 = 3,110,400 bytes, which equals 1920 × 1080 × 1.5. It is direct so
     * glReadPixels can write into native memory.
     */
    var pixelBuffer = ByteBuffer.allocateDirect(readWidth * readHeight * 4).order(ByteOrder.nativeOrder())

    /**
     * One dedicated thread for device sends keeps frame delivery off the GL thread, and sends
     * never run on two threads at once.
     */
    private val scope = CoroutineScope(newSingleThreadContext("VcameraSender"))

    // 纹理矩阵
    var texMatrix = floatArrayOf(
        1.0f, 0.0f, 0.0f, 0.0f,
        0.0f, 1.0f, 0.0f, 0.0f,
        0.0f, 0.0f, 1.0f, 0.0f,
        0.0f, 0.0f, 0.0f, 1.0f
    )

    /**
     * Byte sizes of Float and Short, used for allocation, glBufferData sizes and attribute
     * strides.
     */
    val floatBytes = 4
    val shortBytes = 2

    /**
     * Indices 0 and 1 go straight to glVertexAttribPointer without querying the programs, so both
     * shader pairs must declare position and texture coordinate at these locations.
     */
    var positionAttrib: Int = 0
    val texCoordAttrib: Int = 1
    val positionComponents: Int = 3
    val texCoordComponents: Int = 2

    // 顶点坐标
    val vertexCoords: FloatArray = floatArrayOf(
        -1f, -1f, 0f,   // 左下
        1f, -1f, 0f,   // 右下
        -1f, 1f, 0f,   // 左上
        1f, 1f, 0f    // 右上
    )

    // 纹理坐标
    val texCoords: FloatArray = floatArrayOf(
        0f, 0f,         // 左下
        1f, 0f,         // 右下
        0f, 1f,         // 左上
        1f, 1f          // 右上
    )

    // 索引：两个三角形组成矩形
    val indices: ShortArray = shortArrayOf(
        0, 1, 2,
        1, 3, 2
    )

    // 顶点缓冲区
    val vertexBuffer: FloatBuffer = ByteBuffer.allocateDirect(vertexCoords.size * floatBytes)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer().apply {
            put(vertexCoords)
            // Rewinds after put because glBufferData in createVertexBuffers reads from the current
            // position; left at the end, it would upload nothing useful.
            position(0)
        }

    // 纹理坐标缓冲区
    val texCoordBuffer: FloatBuffer = ByteBuffer.allocateDirect(texCoords.size * floatBytes)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer().apply {
            put(texCoords)
            position(0)
        }

    // 索引缓冲区
    val indexBuffer: ShortBuffer = ByteBuffer.allocateDirect(indices.size * shortBytes)
        .order(ByteOrder.nativeOrder())
        .asShortBuffer().apply {
            put(indices)
            position(0)
        }

    val startTime = System.currentTimeMillis()


    /**
     * Replaced whole by updateMeta. renderFrame reads dstFps from it directly, while
     * uploadMetaUniforms goes through snapshotMeta.
     */
    private var meta: LiveMetaInfo = LiveMetaInfo()
    /**
     * Guards only the reference swap; the object's fields stay shared with whoever passed it to
     * updateMeta.
     */
    private val metaLock = ReentrantReadWriteLock()

    /**
     * Returns the stored object itself, not a copy, so changes the caller makes to it after
     * updateMeta are seen here without any lock.
     */
    fun snapshotMeta(): LiveMetaInfo {
        val readLock = metaLock.readLock()
        readLock.lock()
        try {
            return meta
        } finally {
            readLock.unlock()
        }
    }

    /**
     * Second pass: samples renderTarget's texture through dstProgram into dstTarget at readWidth
     * by readHeight. It must follow drawRenderFrame in the same frame, and it leaves framebuffer,
     * program, VAO and 2D texture bindings at 0.
     */
    fun drawDstFrame() {
        dstTarget.resize(readWidth, readHeight, true)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, dstTarget.framebufferId)
        // Alignment 1 packs rows tightly for uploads and for the glReadPixels in readbackAndSend,
        // which relies on this state; with defaults a row is 480 × 4 = 1,920 bytes.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1)
        // An incomplete target skips the whole pass, yet renderFrame still calls readbackAndSend,
        // which then reads whatever dstTarget already held.
        val fboStatus = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        if (fboStatus != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            logger.error("LayerComposer composerDstDrawFrame fboStatus=[{}]", fboStatus)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            return
        }
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        GLES20.glViewport(0, 0, readWidth, readHeight)
        GLES20.glUseProgram(dstProgram)
        // Deletes the previous dstVao and records a new one on every drawn frame.
        setupDstVao()
        GLES30.glBindVertexArray(dstVao)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderTarget.textureId)
        GLES20.glUniform1i(dstTextureLocation, 0)
        // Passes uOffset as one pixel's width in normalized coordinates at outputWidth, for
        // example 1/1920 ≈ 0.00052.
        GLES20.glUniform1f(dstOffsetLocation, 1.0f / outputWidth)
        // Draws the 6 indices as two triangles, taking indices from offset 0 of the element buffer
        // stored in the bound VAO.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.size, GLES20.GL_UNSIGNED_SHORT, 0)
        // An error is only logged; the pass still unbinds its state below.
        val dstGlBugCheck = GLES20.glGetError()
        if (dstGlBugCheck != GLES20.GL_NO_ERROR) {
            logger.error("LayerComposer composerDstDrawFrame glError=[{}]", dstGlBugCheck)
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES30.glBindVertexArray(0)
        GLES20.glUseProgram(0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    /**
     * Compiles the dst shaders from raw resources and caches the uTexture and uOffset locations;
     * it needs a current GL context.
     */
    fun initDstProgram() {
        dstProgram = GlUtils.createProgram(
            vertexShader = GlUtils.readRawResource(MainApp.getAppContext(), R.raw.layer_composer_dst_v_s),
            fragmentShader = GlUtils.readRawResource(MainApp.getAppContext(), R.raw.layer_composer_dst_f_s)
        )
        dstTextureLocation = GLES20.glGetUniformLocation(dstProgram, "uTexture")
        dstOffsetLocation = GLES20.glGetUniformLocation(dstProgram, "uOffset")
    }

    /**
     * Must run after createVertexBuffers. It records attribute 0 from buffer 0 (3 floats, 12-byte
     * stride), attribute 1 from buffer 1 (2 floats, 8-byte stride) and the index buffer. The
     * element binding stays bound when the VAO is unbound because it is stored in the VAO, and
     * unbinding it first would drop it.
     */
    fun setupDstVao() {
        // 如果已经创建了 VAO，先删除它
        if (dstVao > 0) {
            GLES30.glDeleteVertexArrays(1, intArrayOf(dstVao), 0)
            dstVao = -1
        }

        // 创建 VAO
        val vaos = IntArray(1)
        GLES30.glGenVertexArrays(1, vaos, 0)
        dstVao = vaos[0]

        // 绑定 VAO
        GLES30.glBindVertexArray(dstVao)

        // 设置顶点属性
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[0])
        GLES20.glEnableVertexAttribArray(positionAttrib)
        GLES20.glVertexAttribPointer(positionAttrib, positionComponents, GLES20.GL_FLOAT, false, positionComponents * floatBytes, 0)
        // Unbinding GL_ARRAY_BUFFER is harmless here because glVertexAttribPointer has already
        // captured the buffer into the VAO's attribute state.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[1])
        GLES20.glEnableVertexAttribArray(texCoordAttrib)
        GLES20.glVertexAttribPointer(texCoordAttrib, texCoordComponents, GLES20.GL_FLOAT, false, texCoordComponents * floatBytes, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        // 绑定索引缓冲区
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vertexBuffers[2])
        // 解绑 VAO
        GLES30.glBindVertexArray(0)
    }

    /**
     * Turns each layer's pixel rectangle into normalized x, y, width, height against dstWidth and
     * dstHeight and uploads it as a 4-element float array. It must run while renderProgram is in
     * use, since glUniform targets the current program.
     */
    fun uploadMetaUniforms() {
        val meta = snapshotMeta()

        // Float division, so a dstWidth or dstHeight of 0 yields Infinity or NaN instead of
        // throwing.
        val bgX = meta.srcBgMeta.currentX * 1.0F / meta.dstWidth
        val bgY = meta.srcBgMeta.currentY * 1.0F / meta.dstHeight
        val bgWidth = meta.srcBgMeta.currentWidth * 1.0F / meta.dstWidth
        val bgHeight = meta.srcBgMeta.currentHeight * 1.0F / meta.dstHeight
        // Flips y from a top-left origin to GL's bottom-left. Example with 1920 by 1080: x 960, y
        // 0, width 960, height 540 gives (0.5, 1 − 0 − 0.5 = 0.5, 0.5, 0.5).
        val bgBounds = floatArrayOf(bgX, 1.0f - bgY - bgHeight, bgWidth, bgHeight)
        GLES20.glUniform1fv(bgBoundsLocation, 4, bgBounds, 0)

        val videoX = meta.srcVideoMeta.currentX * 1.0F / meta.dstWidth
        val videoY = meta.srcVideoMeta.currentY * 1.0F / meta.dstHeight
        val videoWidth = meta.srcVideoMeta.currentWidth * 1.0F / meta.dstWidth
        val videoHeight = meta.srcVideoMeta.currentHeight * 1.0F / meta.dstHeight
        val videoBounds = floatArrayOf(videoX, 1.0f - videoY - videoHeight, videoWidth, videoHeight)
        GLES20.glUniform1fv(videoBoundsLocation, 4, videoBounds, 0)

        // The camera layer reads the currentCamera fields of srcDeviceMeta rather than currentX
        // and currentY.
        val cameraX = meta.srcDeviceMeta.currentCameraX * 1.0F / meta.dstWidth
        val cameraY = meta.srcDeviceMeta.currentCameraY * 1.0F / meta.dstHeight
        val cameraWidth = meta.srcDeviceMeta.currentCameraWidth * 1.0F / meta.dstWidth
        val cameraHeight = meta.srcDeviceMeta.currentCameraHeight * 1.0F / meta.dstHeight
        val cameraBounds = floatArrayOf(cameraX, 1.0f - cameraY - cameraHeight, cameraWidth, cameraHeight)
        GLES20.glUniform1fv(cameraBoundsLocation, 4, cameraBounds, 0)

        val imageX = meta.srcImageMeta.currentX * 1.0F / meta.dstWidth
        val imageY = meta.srcImageMeta.currentY * 1.0F / meta.dstHeight
        val imageWidth = meta.srcImageMeta.currentWidth * 1.0F / meta.dstWidth
        val imageHeight = meta.srcImageMeta.currentHeight * 1.0F / meta.dstHeight
        val imageBounds = floatArrayOf(imageX, 1.0f - imageY - imageHeight, imageWidth, imageHeight)
        GLES20.glUniform1fv(imageBoundsLocation, 4, imageBounds, 0)
    }

    /**
     * First pass: composites the four source textures into renderTarget at renderWidth by
     * renderHeight through renderProgram, using the texture matrix and bounds uniforms.
     */
    fun drawRenderFrame() {
        renderTarget.resize(renderWidth, renderHeight, true)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderTarget.framebufferId)
        val fboStatus = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        if (fboStatus != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            logger.error("LayerComposer composerRenderDrawFrame fboStatus=[{}]", fboStatus)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            return
        }
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        GLES20.glViewport(0, 0, renderWidth, renderHeight)
        GLES20.glUseProgram(renderProgram)
        // Deletes the previous renderVao and regenerates it on every drawn frame before binding.
        setupRenderVao()
        GLES30.glBindVertexArray(renderVao)
        // Uniforms are set after glUseProgram because they apply to the program in use.
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0)
        uploadMetaUniforms()

        // Each layer gets its own unit, 0 to 3, and its sampler uniform is set to that unit's
        // number; unit and sampler must stay paired.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bgTexture.textureId)
        GLES20.glUniform1i(bgTextureLocation, 0)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, videoTexture.textureId)
        GLES20.glUniform1i(videoTextureLocation, 1)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cameraTexture.textureId)
        GLES20.glUniform1i(cameraTextureLocation, 2)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE3)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, imageTexture.textureId)
        GLES20.glUniform1i(imageTextureLocation, 3)

        // Unlike drawDstFrame, the blend uses only the four bounds arrays and the matrix; the quad
        // itself always covers the full viewport.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.size, GLES20.GL_UNSIGNED_SHORT, 0)
        val bugCheck = GLES20.glGetError()
        if (bugCheck != GLES20.GL_NO_ERROR) {
            logger.error("LayerComposer composerRenderDrawFrame glError=[{}]", bugCheck)
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES30.glBindVertexArray(0)
        GLES20.glUseProgram(0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    /**
     * Compiles the render shaders and caches uniform locations; a name absent from the linked
     * program gives -1, and glUniform calls on -1 are ignored.
     */
    fun initRenderProgram() {
        renderProgram = GlUtils.createProgram(
            vertexShader = GlUtils.readRawResource(MainApp.getAppContext(), R.raw.layer_composer_render_v_s),
            fragmentShader = GlUtils.readRawResource(MainApp.getAppContext(), R.raw.layer_composer_render_f_s)
        )

        // 获取 Uniform 位置
        texMatrixLocation = GLES20.glGetUniformLocation(renderProgram, "uTexMatrix")
        bgTextureLocation = GLES20.glGetUniformLocation(renderProgram, "uBgTexture")
        bgBoundsLocation = GLES20.glGetUniformLocation(renderProgram, "uBgBounds")
        videoTextureLocation = GLES20.glGetUniformLocation(renderProgram, "uVideoTexture")
        videoBoundsLocation = GLES20.glGetUniformLocation(renderProgram, "uVideoBounds")
        cameraTextureLocation = GLES20.glGetUniformLocation(renderProgram, "uCameraTexture")
        cameraBoundsLocation = GLES20.glGetUniformLocation(renderProgram, "uCameraBounds")
        imageTextureLocation = GLES20.glGetUniformLocation(renderProgram, "uImageTexture")
        imageBoundsLocation = GLES20.glGetUniformLocation(renderProgram, "uImageBounds")
        // Replaces the identity texMatrix once with GlUtils.createTextureMatrix's result for
        // arguments 270, false, true; drawRenderFrame uploads it on every drawn frame.
        texMatrix = GlUtils.createTextureMatrix(texMatrix, 270, false, true)
    }

    /**
     * Same layout as setupDstVao on the same three buffers, recorded in renderVao instead.
     */
    fun setupRenderVao() {
        // 如果已经创建了 VAO，先删除它
        if (renderVao > 0) {
            GLES30.glDeleteVertexArrays(1, intArrayOf(renderVao), 0)
            renderVao = -1
        }
        // 创建 VAO
        val vaos = IntArray(1)
        GLES30.glGenVertexArrays(1, vaos, 0)
        renderVao = vaos[0]

        // 绑定 VAO
        GLES30.glBindVertexArray(renderVao)

        // 设置顶点属性
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[0])
        GLES20.glEnableVertexAttribArray(positionAttrib)
        GLES20.glVertexAttribPointer(positionAttrib, positionComponents, GLES20.GL_FLOAT, false, positionComponents * floatBytes, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        // 设置纹理坐标属性
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[1])
        GLES20.glEnableVertexAttribArray(texCoordAttrib)
        GLES20.glVertexAttribPointer(texCoordAttrib, texCoordComponents, GLES20.GL_FLOAT, false, texCoordComponents * floatBytes, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)

        // 绑定索引缓冲区
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vertexBuffers[2])

        // 解绑 VAO
        GLES30.glBindVertexArray(0)
    }

    /**
     * Creates three buffers and uploads the quad's positions, texture coordinates and indices once
     * with GL_STATIC_DRAW; both VAO setups index into the array it fills.
     */
    fun createVertexBuffers() {
        vertexBuffers = IntArray(3)
        GLES20.glGenBuffers(vertexBuffers.size, vertexBuffers, 0)

        // 顶点坐标缓冲区
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[0])
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexCoords.size * floatBytes, vertexBuffer, GLES20.GL_STATIC_DRAW)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[1])
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, texCoords.size * floatBytes, texCoordBuffer, GLES20.GL_STATIC_DRAW)

        // 索引缓冲区
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vertexBuffers[2])
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.size * shortBytes, indexBuffer, GLES20.GL_STATIC_DRAW)
    }

    /**
     * Runs at the start of every renderFrame. readbackRgba only ever gets set to 1 here and is
     * never cleared in this class.
     */
    fun initGlEnv() {
        // Checked on every frame, before the one-time setup below, so streaming or recording
        // that starts after the first frame still turns readback on.
        if (MainApp.device.isStreaming() || MainApp.device.isRecording()) {
            readbackRgba = 1
        }
        // Setup order: programs first for uniform locations, then createVertexBuffers, because
        // both VAO setups index vertexBuffers.
        if (initialized) return
        renderTarget.resize(renderWidth, renderHeight, false)
        dstTarget.resize(outputWidth, outputHeight, false)
        initRenderProgram()
        createVertexBuffers()
        setupRenderVao()
        initDstProgram()
        setupDstVao()
        // A single glGetError after all setup steps, so a logged error does not say which step
        // failed.
        val glBugCheck = GLES20.glGetError()
        if (glBugCheck != GLES20.GL_NO_ERROR) {
            logger.error("LayerComposer initGlEnv glError=[{}]", glBugCheck)
        } else {
            logger.info("LayerComposer initGlEnv success")
        }
        initialized = true
    }

    /**
     * Per-frame entry, to be called on the GL thread. Synchronized on the instance so concurrent
     * callers cannot interleave passes, and a call that comes too soon after the last drawn frame
     * does nothing past initGlEnv.
     */
    fun renderFrame() {
        synchronized(this) {
            initGlEnv()
            // 根据目标帧率计算渲染间隔
            val renderInterval = if (meta.dstFps > 0) (1000.0f / meta.dstFps).toLong() else 10L
            // Example: dstFps 30 gives 1000/30 = 33.3, truncated to 33 ms, so a call 20 ms after
            // the last drawn frame is skipped. dstFps of 0 or less uses 10 ms.
            if (System.currentTimeMillis() - lastRenderTime >= renderInterval) {
                // The timestamp is taken before drawing, so the interval runs start to start and
                // draw time does not delay the next frame.
                lastRenderTime = System.currentTimeMillis()
                // Each stage has its own try, so a failed composite still lets the dst pass and
                // readback run, and exceptions never leave renderFrame.
                try {
                    drawRenderFrame()
                } catch (e: Exception) {
                    logger.error("LayerComposer composerRenderDrawFrame error:[{}]", e.message, e)
                }
                try {
                    drawDstFrame()
                } catch (e: Exception) {
                    logger.error("LayerComposer composerDstDrawFrame error:[{}]", e.message, e)
                }
                if (readbackRgba > 0) {
                    try {
                        readbackAndSend()
                    } catch (e: Exception) {
                        logger.error("LayerComposer sendToDevice error:[{}]", e.message, e)
                    }
                }
            }
        }
    }

    /**
     * Reads readWidth × readHeight RGBA bytes from dstTarget and copies them to a new array. It
     * sends them with outputWidth and outputHeight as the frame size, not the read size.
     */
    fun readbackAndSend() {
        // clear resets position to 0, so glReadPixels fills from the start and get copies from the
        // start.
        pixelBuffer.clear()
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, dstTarget.framebufferId)
        GLES20.glReadPixels(0, 0, readWidth, readHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        // A fresh array each frame, so the async send keeps its own data while pixelBuffer is
        // overwritten on the next frame.
        val data = ByteArray(readWidth * readHeight * 4)
        pixelBuffer.get(data)
        scope.launch {
            MainApp.device.sendFrame(data, outputWidth, outputHeight)
        }
    }

    /**
     * Swaps in the whole object under the write lock, from any thread; it takes effect at the next
     * drawn frame.
     */
    fun updateMeta(data: LiveMetaInfo) {
        val writeLock = metaLock.writeLock()
        writeLock.lock()
        try {
            meta = data
        } finally {
            writeLock.unlock()
        }
    }
}
