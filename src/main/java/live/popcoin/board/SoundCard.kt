/*
 * Drives a sound card over a serial port with fixed device path and baud rate. Each setter builds
 * a one-byte command and a short payload and passes them to sendMsg. sendMsg opens the port on
 * first use through init and sends while holding the write lock. Float levels are clamped to [0,
 * 1] and scaled to 0..100, 0..48 or 0..32, depending on the effect. Every public setter returns 0
 * on success and -1 when the port is missing, the send throws, or an EQ array has the wrong
 * length.
 */
package live.popcoin.board

import android.util.Log
import java.util.concurrent.locks.ReentrantReadWriteLock
import live.popcoin.board.serialport.SerialPortHelper

class SoundCard {
    companion object {
        const val TAG = "SoundCard"
        const val DEVICE_PATH = "/dev/ttyS5"
        const val SERIAL_BAUDRATE = 115200
        const val RANGE_100 = 100
        const val RANGE_48 = 48
        const val RANGE_32 = 32
    }

    /**
     * Stays null until construction in init succeeds; after a failure, every later send tries
     * again to open it.
     */
    private var serialPortHelper: SerialPortHelper? = null
    /**
     * Only the write lock is ever taken, so this works as a plain mutual-exclusion lock around
     * creating and using serialPortHelper.
     */
    private val portLock = ReentrantReadWriteLock()

    fun setEqValue(eqType: Int, eqValue: EqValue): Int {
        return sendMsg(eqType.toByte(), eqValue.getByteArray())
    }

    fun setEqValue(eqType: Int, array: ByteArray): Int {
        // Any length other than ten returns -1 before the port is opened or touched.
        if (array.size != 10) {
            return -1
        }

        return sendMsg(eqType.toByte(), array)
    }

    private fun sendMsg(command: Byte, array: ByteArray): Int {
        var code = 0
        // Called before this method takes the lock because init locks and unlocks on its own; the
        // two lock sections never nest.
        this.init()
        portLock.writeLock().lock()

        try {
            if (this.serialPortHelper != null) {
                this.serialPortHelper!!.sendMsg(command, array, 1)
            } else {
                code = -1
            }
        } catch (e: Exception) {
            val msg = e.message
            if (msg != null) {
                Log.e(TAG, msg)
            }
            code = -1
        }

        this.portLock.writeLock().unlock()
        return code
    }

    // Clamps the value to [0, 1] and scales it to 0..range
    private fun toVolumeData(volume: Float, range: Int): Int {
        // For example, 0.5 with range 48 gives 24. The largest range used is 100, so every result
        // fits in a signed byte without wrapping.
        return Math.round(volume.coerceIn(0f, 1f) * range)
    }

    fun init() {
        portLock.writeLock().lock()

        try {
            if (serialPortHelper == null) {
                serialPortHelper = SerialPortHelper(DEVICE_PATH, SERIAL_BAUDRATE)
            }
        } catch (e: Exception) {
            // The failure is only logged, so serialPortHelper stays null and the next sendMsg
            // returns -1.
            e.message?.let { Log.e(TAG, it) }
        }

        this.portLock.writeLock().unlock()
    }

    fun setNoiseReductionEffect(value: Float): Int {
        return sendMsg(
            SoundCardConstants.SOUND_EFFECT_VOLUME_NOISE_REDUCTION.toByte(),
            byteArrayOf(toVolumeData(value, RANGE_100).toByte())
        )
    }

    fun setReverbEffect(value: Float): Int {
        return sendMsg(
            SoundCardConstants.SOUND_EFFECT_VOLUME_REVERBERATION.toByte(),
            byteArrayOf(toVolumeData(value, RANGE_32).toByte())
        )
    }

    fun setSoundFunctionSwitch(funType: Int, status: Boolean): Int {
        // The caller's funType becomes the command byte, such as a FUNCTION_SWITCH_* code; the
        // payload is 1 for on and 0 for off.
        return sendMsg(
            funType.toByte(),
            byteArrayOf(if (status) 0x01 else 0x00)
        )
    }

    fun setVoiceChangerEffect(value: Float): Int {
        return sendMsg(
            SoundCardConstants.SOUND_EFFECT_VOLUME_CHANGE_VOICE.toByte(),
            byteArrayOf(toVolumeData(value, RANGE_48).toByte())
        )
    }

    fun setVolume(soundChannel: Int, value: Float): Int {
        // The channel code, such as VOLUME_OUT_IEM, is the command; 0.75 becomes round(24.0) = 24
        // out of 32.
        return sendMsg(
            soundChannel.toByte(),
            byteArrayOf(toVolumeData(value, RANGE_32).toByte())
        )
    }

    fun switchAccompanyChannel(channel: Int): Int {
        // The channel value is sent unchanged as the payload, for example
        // CHANNEL_ACCOMPANY_LINE_IN.
        return sendMsg(
            SoundCardConstants.CHANNEL_TYPE_ACCOMPANY.toByte(),
            byteArrayOf(channel.toByte())
        )
    }

    fun switchMicChannel(channel: Int): Int {
        return sendMsg(
            SoundCardConstants.CHANNEL_TYPE_MIC.toByte(),
            byteArrayOf(channel.toByte())
        )
    }
}
