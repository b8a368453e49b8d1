/*
 * Checks that an image item released right after playback starts produces exactly two status
 * callbacks for its media id, 10 and then 40, and no others.
 */
package app.player

import android.graphics.Bitmap
import androidx.compose.runtime.State
import app.live3.Controller
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import render.LayerRender
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagePlayerTest {

    @Test
    fun aReleaseRightAfterPlayCancelsThatItemAndReportsItAsCancelled() {
        // Writes a real 4x3 PNG into the cache directory so the player loads an actual image file
        // from mediaSource.
        val image = File(RuntimeEnvironment.getApplication().cacheDir, "still.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Uses a thread-safe list because the status callback may fire on another thread while the
        // test reads the list.
        val statuses = CopyOnWriteArrayList<Pair<String, Int>>()
        val player = ImagePlayer().apply { setStatusCallback { info, status -> statuses.add(info.mediaId to status) } }
        val render = LayerRender(object : Controller { override fun getUiState(): State<*>? = null }, 30, "Test")

        player.playWithRender(MediaPlayInfo(mediaId = "still", mediaType = "image_png", mediaSource = image.path, mediaDuration = 1), render)
        player.release()
        // The fixed 1.5-second wait gives late callbacks time to arrive. The exact equality check
        // below then fails if any status beyond the two expected ones came in.
        Thread.sleep(1500)

        assertEquals(listOf("still" to 10, "still" to 40), statuses)
    }
}
