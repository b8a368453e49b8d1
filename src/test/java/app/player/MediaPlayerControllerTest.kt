/*
 * Plays an RTSP address and then an RTMP address, both on local port 9, each through a fresh
 * controller. For each one it waits until the callback has reported status 40, then stops the
 * player.
 */
package app.player

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MediaPlayerControllerTest {

    @Test
    fun rtspAndRtmpAddressesReportTheErrorStatus() {
        for (address in listOf("rtsp://127.0.0.1:9/live", "rtmp://127.0.0.1:9/live")) {
            val statuses = mutableListOf<Int>()
            val controller = MediaPlayerController()
            controller.setCallback { _, status -> statuses.add(status) }
            controller.play(VideoPlayInfo("camera", address))
            // Gives up after 20 seconds, naming the address and every status seen so far.
            val end = System.currentTimeMillis() + 20_000
            while (40 !in statuses) {
                check(System.currentTimeMillis() < end) { "$address reported only $statuses" }
                // Advancing the main looper by 20 ms lets posted callbacks run. The short real
                // sleep gives background work time between passes.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(10)
            }
            controller.stopPlayer()
        }
    }
}
