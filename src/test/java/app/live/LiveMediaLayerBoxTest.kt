/*
 * Drives the live layers under Robolectric with native graphics. Each test stores settings through
 * the shared LiveMetaManager on the main dispatcher, then polls the layers LiveService published
 * until their players, renders or UI state reach the expected values. box.layers holds background,
 * video, camera and image at indexes 0 to 3; the audio layer is read from a private field of the
 * box, and many checks read private fields by reflection. The manager and the box are
 * process-wide, so each test waits for the old box to stop and for the manager's locks to be free.
 */
package app.live

import android.graphics.Bitmap
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import androidx.media3.common.Player
import app.audio.service.LiveMetaManager
import app.live2.LiveLayerMeta
import app.live2.LiveMediaMeta
import app.live3.LiveAudioLayer
import app.live3.LiveBgLayer
import app.live3.LiveCameraLayer
import app.live3.LiveImageLayer
import app.live3.LiveVideoLayer
import app.player.CameraPlayer
import app.player.MediaPlayerController
import app.player.ImagePlayer
import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.model.LiveSrcAudioFolderNode
import com.quavario.omegastudio.model.LiveSrcAudioInfo
import com.quavario.omegastudio.model.LiveSrcAudioNode
import com.quavario.omegastudio.model.LiveSrcBgInfo
import com.quavario.omegastudio.model.LiveSrcImageInfo
import com.quavario.omegastudio.model.LiveSrcImageNode
import com.quavario.omegastudio.model.LiveSrcVideoInfo
import com.quavario.omegastudio.model.LiveSrcVideoNode
import com.quavario.omegastudio.service.LiveService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import render.LayerRender
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** The live layers as LiveService starts them, fed through LiveMetaManager. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveMediaLayerBoxTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The manager is shared by every test and by the service, so stored media lists carry over
     * between tests; that is why tests remove existing items first.
     */
    private val manager = LiveMetaManager.obtainManager()
    private lateinit var box: LiveMediaLayerBox

    /**
     * Each test gets the layers fresh from LiveService: a box left from another test may hold work
     * that its test's end dropped from the main looper, so it is stopped and let go.
     */
    @Before
    fun startTheService() {
        // A previewVersionFlow value above 0 is taken as the sign that the stored settings have
        // been loaded.
        waitUntil("stored settings loaded") { manager.previewVersionFlow.value > 0 }
        retireTheLayers()
        Robolectric.buildService(LiveService::class.java).create()
        // Read only after create, once the previous box has been retired and its instance cleared.
        box = MainApp.player
        // Four layers are expected in box.layers; the audio layer is not one of them.
        waitUntil("layers published") { box.layers.value.size == 4 }
    }

    /**
     * A test ends only when the settings' locks are free: a setter that the layers started on the
     * main dispatcher, dropped while a lock was handed to it, would hold that lock for the tests after.
     */
    @After
    fun retireTheLayers() {
        val instance = LiveMediaLayerBox::class.java.getDeclaredField("instance").apply { isAccessible = true }
        // Returns early when no box exists yet, as in the first @Before.
        val old = instance.get(null) as LiveMediaLayerBox? ?: return
        // Cancelling the scope stops the box's coroutines before each layer's players are stopped
        // or released, one call per player field.
        old.field<CoroutineScope>("scope").cancel()
        old.field<Any>("backgroundLayer").field<ImagePlayer>("player").release()
        old.field<Any>("videoLayer").field<MediaPlayerController>("player").stopPlayer()
        old.field<Any>("cameraLayer").field<MediaPlayerController>("videoPlayer").stopPlayer()
        old.field<Any>("cameraLayer").field<CameraPlayer>("cameraPlayer").releaseCamera()
        old.field<Any>("imageLayer").field<ImagePlayer>("mediaPlayer").release()
        old.field<Any>("audioLayer").field<MediaPlayerController>("livePlayer").stopPlayer()
        instance.set(null, null)
        // The locks are polled instead of asserted, because cancelled work may release them only
        // after the main looper runs again, and waitUntil drives that looper.
        waitUntil("settings locks free") { listOf("updateLock", "metaLock").none { manager.field<Mutex>(it).isLocked } }
    }

    /** Runs on the main dispatcher as the app's pages do, while the main looper turns. */
    private fun store(block: suspend LiveMetaManager.() -> Unit) {
        // Dispatchers.Main posts to the main looper, which runs only when waitUntil idles it. The
        // job is therefore awaited by polling, not by joining.
        val job = CoroutineScope(Dispatchers.Main).launch { manager.block() }
        waitUntil("settings stored") { job.isCompleted }
    }

    private fun waitUntil(what: String, done: () -> Boolean) {
        // The wait gets 20 seconds of wall-clock time in total; on timeout, check throws
        // IllegalStateException naming what was awaited.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            // Each pass advances the main looper and the Robolectric clock by 20 ms and runs any
            // posted work that is due. It then sleeps 10 ms of real time so player and camera
            // threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /**
     * getDeclaredField sees only fields declared on the object's own runtime class, so a field
     * from a superclass throws NoSuchFieldException. The cast to T is unchecked and only fails
     * where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T =
        javaClass.getDeclaredField(name).let { it.isAccessible = true; it.get(this) as T }

    /**
     * Returns null while fewer than index + 1 layers are published, so the waits can poll before
     * the list fills.
     */
    private fun layer(index: Int): Any? = box.layers.value.getOrNull(index)

    private fun png(name: String, width: Int, height: Int) = File(app.cacheDir, name).apply {
        // Writes a blank bitmap of the given size; the tests tell images apart only by their width
        // and height.
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun wav(name: String, millis: Int) = File(app.cacheDir, name).apply {
        // At 8000 samples a second there are 8 samples per millisecond, so 2000 ms gives 16000
        // samples, 32000 data bytes and a 32044-byte file.
        val samples = 8 * millis
        val data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Writes a standard 44-byte PCM WAV header: mono, 8000 Hz, 16000 bytes a second, 2-byte
        // frames of 16 bits. The samples stay zero, so the file is silence of the given length.
        data.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        writeBytes(data.array())
    }

    @Test
    fun storedBackgroundImageBecomesThePublishedLayerAndItsBitmapReachesTheRender() {
        val image = png("bg.png", 4, 3)
        store {
            // Removes every background item a previous test stored.
            snapshotMeta().srcBgMeta.mediaList.map { it.id }.forEach { removeBgMedia(it) }
            updateBgBounds(LiveSrcBgInfo(currentX = 10, currentY = 20, currentWidth = 300, currentHeight = 200))
            addBgMedia(LiveSrcImageNode(id = "bg1", filePath = image.path))
            updateBgPlay(LiveSrcBgInfo(playAlpha = 60, currentMediaId = "bg1"))
        }
        // Waits for the alpha, the last value stored, before reading the bounds that were stored
        // earlier.
        waitUntil("background layer published") { (layer(0) as LiveBgLayer?)?.uiState?.value?.srcMediaBgAlpha == 60 }
        val meta = (layer(0) as LiveBgLayer).uiState.value
        assertEquals(listOf(10, 20, 300, 200), listOf(meta.layerX, meta.layerY, meta.layerWidth, meta.layerHeight))
        assertTrue(meta.layerShouldRender)

        val render = layer(0)!!.field<LayerRender>("renderer")
        waitUntil("bitmap handed to the render") { render.field<Bitmap?>("mSrcFrameBitmap") != null }
        val bitmap = render.field<Bitmap>("mSrcFrameBitmap")
        assertEquals(4 to 3, bitmap.width to bitmap.height)
        // The stored alpha of 60 reaches the render as 0.6.
        assertEquals(0.6f, render.field<Float>("mTextureAlpha"))
    }

    @Test
    fun videoPlaylistPlaysInOrderOnTheLayerSurfaceMovesOnWhenAnItemEndsOrFailsThenStoresPlayend() {
        // The first item is a silent 2-second WAV; the second is 64 bytes of 7, which is not a
        // playable file.
        val first = wav("v1.wav", 2000)
        val broken = File(app.cacheDir, "v2.mp4").apply { writeBytes(ByteArray(64) { 7 }) }
        store {
            snapshotMeta().srcVideoMeta.mediaList.map { it.id }.forEach { removeVideoMedia(it) }
            addVideoMedia(LiveSrcVideoNode(id = "v1", filePath = first.path))
            addVideoMedia(LiveSrcVideoNode(id = "v2", filePath = broken.path))
            updateVideoPlay(LiveSrcVideoInfo(playOrder = "sequential", playVolume = 100))
        }
        val video = layer(1) as LiveVideoLayer
        val controller = video.field<MediaPlayerController>("player")
        waitUntil("first video playing") {
            controller.player?.playbackState == Player.STATE_READY && controller.playInfo.mediaId == "v1"
        }
        assertEquals(first.path, controller.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        // assertSame checks identity, so the player must draw into the very Surface object the
        // layer owns.
        assertSame(video.field<Surface>("surface"), controller.videoSurface)

        // Seeking to 1500 ms leaves about 500 ms of the first item, so the playlist reaches its
        // end sooner.
        box.seekTo(1500)
        assertTrue(controller.player!!.currentPosition >= 1500)

        // playend is the id the layer reports once both items have been tried: the first by ending
        // and the second by failing.
        waitUntil("playend stored") { manager.previewVersionFlow.value > 0 && video.uiState.value.currentMediaVideoMediaId == "playend" }
        assertEquals(listOf("v1", "v2"), video.field<List<String>>("playedMediaIds"))
    }

    @Test
    fun localCameraOpensWithARepeatingPreviewAndTheNetworkCameraPlaysItsAddress() {
        val cameras = app.getSystemService(CameraManager::class.java)!!
        // Camera 0 is added only when the CameraManager does not already list it.
        if ("0" !in cameras.cameraIdList) shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        store {
            // With an empty address and a list holding only id 0, the layer is expected to open
            // the local camera.
            updateCameraConnect("", 0)
            updateCameraList(listOf("0"))
        }
        val camera = layer(2) as LiveCameraLayer
        val cameraPlayer = camera.field<CameraPlayer>("cameraPlayer")
        // A non-null captureSession is taken as the sign that the repeating preview has started.
        waitUntil("preview running") { cameraPlayer.field<Any?>("captureSession") != null }
        assertEquals("0", cameraPlayer.field<CameraDevice>("cameraDevice").id)
        assertTrue(camera.field<LayerRender>("renderer").field<Boolean>("mRenderNeedDraw"))

        val stream = wav("cam.wav", 3000)
        store {
            // A local WAV path serves as the address for 1111. Once the video player takes over,
            // the camera player's cameraId is expected to be empty.
            updateCameraConnect(stream.path, 2)
            updateCameraList(listOf("1111"))
        }
        val videoPlayer = camera.field<MediaPlayerController>("videoPlayer")
        waitUntil("network camera playing") { videoPlayer.player?.playbackState == Player.STATE_READY }
        assertEquals(stream.path, videoPlayer.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertSame(camera.field<Surface>("surface"), videoPlayer.videoSurface)
        assertEquals("", cameraPlayer.playInfo.cameraId)
    }

    @Test
    fun stickersShowForTheirTimeAndHideForTheirIntervalInOrder() {
        val first = png("i1.png", 4, 3)
        val second = png("i2.png", 2, 5)
        store {
            snapshotMeta().srcImageMeta.mediaList.map { it.id }.forEach { removeImageMedia(it) }
            addImageMedia(LiveSrcImageNode(id = "i1", filePath = first.path))
            addImageMedia(LiveSrcImageNode(id = "i2", filePath = second.path))
            // Each sticker is expected to show, and then stay hidden, for at least 900 ms each,
            // which the timing checks below assert.
            updateImagePlay(LiveSrcImageInfo(playOrder = "sequential", playDuration = "1-1", playInterval = "1-1"))
        }
        val image = layer(3) as LiveImageLayer
        val render = image.field<LayerRender>("imageRenderer")
        // (wall-clock time, the width of the bitmap shown or 0 when hidden), at each change
        val changes = mutableListOf<Pair<Long, Int>>()
        waitUntil("playend stored") {
            // A sticker counts as shown only while the render both needs to draw and holds a
            // bitmap; the bitmap width tells the two stickers apart.
            val shown = if (render.field<Boolean>("mRenderNeedDraw")) render.field<Bitmap?>("mSrcFrameBitmap")?.width ?: 0 else 0
            // Only changes are recorded, each with the wall-clock time of the poll that saw it.
            if (changes.lastOrNull()?.second != shown) changes.add(System.currentTimeMillis() to shown)
            image.uiState.value.currentMediaImageMediaId == "playend"
        }
        // Keeps the first entry, every shown width, and each 0 that follows a shown width.
        // dropWhile then removes the hidden time before the first sticker, so changes with widths
        // 0, 4, 0, 2, 0 give 4, 0, 2, 0.
        val widths = changes.map { it.second }.filterIndexed { i, w -> i == 0 || w != 0 || changes[i - 1].second != 0 }
        assertEquals(listOf(4, 0, 2, 0), widths.dropWhile { it == 0 })
        val firstShown = changes.first { it.second == 4 }.first
        // This is the first hide after the first sticker appeared, not the hidden state before it.
        val firstHidden = changes.first { it.first > firstShown && it.second == 0 }.first
        val secondShown = changes.first { it.second == 2 }.first
        assertTrue(firstHidden - firstShown >= 900)
        assertTrue(secondShown - firstHidden >= 900)
    }

    @Test
    fun audioFolderFilesPlayWithTheStoredGapAndVolumeThenTheStreamAddressPlays() {
        // Two silent 300 ms files in one folder; the controller reports them as local_a1 and
        // local_a2.
        val folder = LiveSrcAudioFolderNode(id = "f1", itemList = listOf(
            LiveSrcAudioNode(id = "a1", filePath = wav("a1.wav", 300).path),
            LiveSrcAudioNode(id = "a2", filePath = wav("a2.wav", 300).path),
        ))
        store {
            setAudioSource("local", "", 0)
            snapshotMeta().srcAudioMeta.mediaList.map { it.id }.forEach { removeAudioMedia(it) }
            addAudioMedia(folder)
            updateAudioPlay(LiveSrcAudioInfo(playOrder = "sequential", playVolume = 40, playInterval = "2-2"))
        }
        val audio = box.field<LiveAudioLayer>("audioLayer")
        val controller = audio.field<MediaPlayerController>("livePlayer")
        waitUntil("first file playing") { controller.playInfo.mediaId == "local_a1" && controller.player?.playbackState == Player.STATE_READY }
        // The stored volume of 40 reaches the player as 0.4.
        assertEquals(0.4f, controller.player!!.volume)
        // Taken in the same dispatch as the layer's "ended" status, not at the next poll.
        var ended = 0L
        controller.player!!.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Only the first STATE_ENDED is kept, so later ends cannot move the start of the
                // gap.
                if (state == Player.STATE_ENDED && ended == 0L) ended = SystemClock.uptimeMillis()
            }
        })
        waitUntil("first file ended") { ended > 0L }
        waitUntil("second file playing") { controller.playInfo.mediaId == "local_a2" }
        // uptimeMillis follows the Robolectric clock that waitUntil advances. The stored interval
        // 2-2 is expected to hold the next file back for at least 2000 ms.
        assertTrue(SystemClock.uptimeMillis() - ended >= 2000)

        // Only the recorded address is checked; the test does not wait for this player to become
        // ready.
        store { setAudioSource("stream", "http://127.0.0.1:9/live.mp3", 2) }
        waitUntil("stream playing") { controller.playInfo.mediaId.startsWith("stream_") }
        assertEquals("http://127.0.0.1:9/live.mp3", controller.playInfo.mediaSource)
    }

    @Test
    fun audioStartsAgainWhenItemsAreAddedAfterTheListRanOutAndWhenAStreamEnds() {
        store {
            setAudioSource("local", "", 0)
            snapshotMeta().srcAudioMeta.mediaList.map { it.id }.forEach { removeAudioMedia(it) }
            addAudioMedia(LiveSrcAudioFolderNode(id = "f1", itemList = listOf(LiveSrcAudioNode(id = "a1", filePath = wav("a1.wav", 300).path))))
            updateAudioPlay(LiveSrcAudioInfo(playOrder = "sequential", playVolume = 40, playInterval = "1-1"))
        }
        val audio = box.field<LiveAudioLayer>("audioLayer")
        val controller = audio.field<MediaPlayerController>("livePlayer")
        // With one 300 ms file, the list runs out and the layer reports playend.
        waitUntil("list ran out") { audio.uiState.value.currentMediaAudioMediaId == "playend" }
        // Adding a folder after playend is expected to start audio again with the new file.
        store { addAudioMedia(LiveSrcAudioFolderNode(id = "f2", itemList = listOf(LiveSrcAudioNode(id = "a2", filePath = wav("a2.wav", 300).path)))) }
        waitUntil("added file playing") { controller.playInfo.mediaId == "local_a2" }
        waitUntil("list ran out again") { audio.uiState.value.currentMediaAudioMediaId == "playend" }

        // A local 300 ms WAV path is used as the stream address, so the stream ends quickly.
        store { setAudioSource("stream", wav("s.wav", 300).path, 2) }
        waitUntil("stream playing") { controller.playInfo.mediaId.startsWith("stream_") && controller.player?.playbackState == Player.STATE_READY }
        val first = controller.player
        // A different player object in STATE_READY shows that the stream was opened again after
        // ending, not resumed in the same player.
        waitUntil("stream started again") { controller.player.let { it != null && it !== first && it.playbackState == Player.STATE_READY } }
    }

    @Test
    fun aBackgroundPlayedInPlaceOfAMissingIdIsNotRestartedByTheNextUpdate() {
        // The layer is built directly, outside the service and any box, so the retire steps never
        // reach it; the finally block releases its player instead.
        val layer = LiveBgLayer(app)
        // The current id gone is absent from the list, so the layer is expected to play fallback
        // in its place.
        val meta = LiveLayerMeta(srcMediaBgList = mutableListOf(LiveMediaMeta("fallback", "image", png("fallback.png", 4, 3).path)), currentMediaBgMediaId = "gone")
        val player = layer.field<ImagePlayer>("player")
        try {
            layer.setLayerMeta(meta)
            waitUntil("fallback playing") { player.getPlayInfoLocked().mediaId == "fallback" }
            val playing = player.getPlayInfoLocked()
            layer.setLayerMeta(meta.copy(srcMediaBgAlpha = 50))
            waitUntil("alpha applied") { layer.field<LayerRender>("renderer").field<Float>("mTextureAlpha") == 0.5f }
            // The same PlayInfo object after an alpha-only update shows that playback was not
            // restarted.
            assertSame(playing, player.getPlayInfoLocked())
        } finally {
            player.release()
        }
    }
}
