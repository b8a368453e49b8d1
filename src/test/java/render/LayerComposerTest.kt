package render

import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.service.LiveService
import com.tripod.bls3588.video.Vcamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class LayerComposerTest {

    @Test
    fun whileStreamingEachComposedFrameReachesTheDeviceAsYuvOfWTimesHTimesOneAndAHalfBytes() {
        // The first frame is composed before the board's output opens, as when streaming starts later.
        val composer = LayerComposer()
        composer.renderFrame()
        ShadowBuild.setManufacturer("9Tripod")
        Robolectric.buildService(LiveService::class.java).create()
        assertTrue(MainApp.device.isStreaming())
        // Drops frames sent during startup, so the first recorded frame comes from the render
        // below.
        synchronized(Vcamera.sent) { Vcamera.sent.clear() }

        Thread.sleep(100)
        composer.renderFrame()

        val end = System.currentTimeMillis() + 10_000
        while (synchronized(Vcamera.sent) { Vcamera.sent.isEmpty() }) {
            // `check` throws IllegalStateException with this message once 10 s pass with nothing
            // recorded.
            check(System.currentTimeMillis() < end) { "no frame reached the device" }
            Thread.sleep(20)
        }
        // 1920 × 1080 = 2,073,600, and times 3/2 that gives 3,110,400.
        assertEquals(1920 * 1080 * 3 / 2, synchronized(Vcamera.sent) { Vcamera.sent.first().size })
    }
}
