/*
 * Checks SystemManager against Robolectric shadows. It covers camera listing from a shadow
 * CameraManager with two lenses, the single microphone and speaker entries, and the serial
 * commands sent when the sound card is set with no inputs or outputs. The serial test reads
 * SerialPortHelper.sent, a shared record that it clears first and locks while reading.
 */
package app.device

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import com.quavario.omegastudio.model.LiveDeviceNode
import live.popcoin.board.serialport.SerialPortHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class SystemManagerTest {

    @Test
    fun listsFrontAndBackCamerasThenTheNetworkCamera() {
        val context = RuntimeEnvironment.getApplication()
        val cameras = shadowOf(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        // Id 0 faces back and id 1 faces front; the expected list follows that order, with the
        // entry 1111 after the local cameras.
        for ((id, facing) in listOf("0" to CameraMetadata.LENS_FACING_BACK, "1" to CameraMetadata.LENS_FACING_FRONT)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            cameras.addCamera(id, characteristics)
        }
        // A fresh manager: the app's singleton keeps the context of the first test that made it.
        val devices = SystemManager(context)

        assertEquals(
            listOf(LiveDeviceNode("0", "后置相机"), LiveDeviceNode("1", "前置相机"), LiveDeviceNode("1111", "网络相机")),
            devices.getCameraDevices()
        )
        assertEquals(listOf(LiveDeviceNode("System", "默认音频输入")), devices.getMicDevices())
        assertEquals(listOf(LiveDeviceNode("System", "默认音频输出")), devices.getSpeakerDevices())
    }

    @Test
    fun withNoKnownInputAndNoSpeakerTheSoundCardMutesEveryChannel() {
        synchronized(SerialPortHelper.sent) { SerialPortHelper.sent.clear() }

        SystemManager(RuntimeEnvironment.getApplication()).setDeviceSoundCardAudio(emptyList(), emptyList(), 50, 37, "11")

        // Masking with 0xff reads each command as 0 to 255, so a value of -126 becomes 130. toMap
        // keeps the last payload sent for each command.
        val volumes = synchronized(SerialPortHelper.sent) { SerialPortHelper.sent.map { (it.cmd.toInt() and 0xff) to it.payload.single().toInt() } }
            .filter { it.first in 130..141 }.toMap()
        // Commands 132 to 135 must not appear at all, while every other command from 130 to 141
        // must have been sent with 0.
        assertEquals(listOf(130, 131, 136, 137, 138, 139, 140, 141).associateWith { 0 }, volumes)
    }
}
