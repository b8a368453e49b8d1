package com.quavario.omegastudio.service

import com.quavario.omegastudio.MainApp
import com.tripod.bls3588.audio.Vaudio
import com.tripod.bls3588.video.Vcamera
import live.popcoin.board.serialport.SerialPortHelper
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class LiveServiceTest {

    /**
     * Runs before each test, so the shadowed Build reports this manufacturer while the service is
     * created.
     */
    @Before
    fun onTheSoundBoard() {
        ShadowBuild.setManufacturer("9Tripod")
    }

    @Test
    fun soundDevicesReachTheSoundBoardScaled() {
        val service = Robolectric.buildService(LiveService::class.java).create().get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // Drops what startup sent, so only this call's messages are matched.
        synchronized(SerialPortHelper.sent) { SerialPortHelper.sent.clear() }
        synchronized(Vaudio.sent) { Vaudio.sent.clear() }

        MainApp.liveService().updateSoundDevices(listOf("Wireless"), listOf("Spk"), 50, 37, "01")

        // setDeviceAudio works on its own coroutine, and the live layers may route their own
        // settings meanwhile: wait for this call's commands, in whatever order they come.
        val expected = listOf(130 to 13, 131 to 13, 0xC0 to 1, 136 to 0, 137 to 16, 138 to 0, 179 to 0, 178 to 1)
        // Turns each message into a (command, payload byte) pair. The `and 0xff` turns the signed
        // byte -64 back into 192, which matches 0xC0, and `single()` throws unless the payload is
        // exactly one byte.
        val sent = { synchronized(SerialPortHelper.sent) { SerialPortHelper.sent.map { (it.cmd.toInt() and 0xff) to it.payload.single().toInt() } } }
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s; the assertion below fails the test on timeout.
        while (!sent().containsAll(expected) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(sent().containsAll(expected))
        assertTrue(synchronized(Vaudio.sent) { Vaudio.Call("setHelperMode", 9) in Vaudio.sent })
    }

    @Test
    fun whileStreamingEachFrameReachesTheVirtualCamera() {
        Robolectric.buildService(LiveService::class.java).create()
        assertTrue(MainApp.device.isStreaming())

        MainApp.device.sendFrame(ByteArray(4 * 3 * 4), 4, 3)

        assertTrue(synchronized(Vcamera.sent) { Vcamera.Frame(0, 48, listOf(0, 0)) in Vcamera.sent })
    }
}
