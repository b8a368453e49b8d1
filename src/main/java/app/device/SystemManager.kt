/*
 * Reports device identity, network addresses and the camera, microphone and speaker choices, and
 * drives audio routing and a virtual camera output on two kinds of board recognised by
 * isHushidaDevice and isTripodDevice. Those two checks read Build fields and a cached system
 * property, and they pick every branch: the first routes audio through Vaudio, the second through
 * a SoundCard held for the manager's life, and both initialize Vcamera. initDevices sets the flag
 * that isStreaming and isRecording report. Audio changes from setDeviceAudio queue on a
 * one-at-a-time IO dispatcher, and each device path ends in setSoundMixMode, which packs the mix
 * choice into bits for Vaudio.
 */
package app.device

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Build
import android.provider.Settings
import app.audio.util.LoggerAware
import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.model.LiveDeviceNode
import com.tripod.bls3588.audio.Vaudio
import com.tripod.bls3588.video.Vcamera
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.popcoin.board.SoundCard
import live.popcoin.board.SoundCardConstants

class SystemManager(private val context: Context) : LoggerAware {

    /**
     * Created with the manager and used only on the isTripodDevice paths: setDeviceSoundCardAudio
     * and the switch branch of setSoundMixMode.
     */
    private val soundCard = SoundCard()
    /**
     * A view of the IO pool that runs at most one task at a time, so queued audio changes never
     * overlap on the hardware.
     */
    private val audioDispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * Cache for getProductVersion; empty means getprop has not been read yet.
     */
    private var productVersion = ""
    /** Set once initDevices has opened the board's virtual camera (MainApp.device). */
    @Volatile
    private var frameOutputOpen = false

    fun getVersionCode(): Long {
        return context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
    }

    fun getVersionName(): String {
        // The !! throws if the package reports no version name, and nothing here catches it.
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName!!
    }

    fun getBrand(): String {
        return Build.BRAND
    }

    /**
     * The ids returned here are device ids for the camera picker; "1111" is the network camera
     * entry in both branches.
     */
    fun getCameraDevices(): List<LiveDeviceNode> {
        val result = mutableListOf<LiveDeviceNode>()

        try {
            // Board devices get a fixed list and never query CameraManager.
            if (isHushidaDevice() || isTripodDevice()) {
                result.add(LiveDeviceNode("201", "内置相机"))
                result.add(LiveDeviceNode("1111", "网络相机"))

                return result.toList()
            }
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameraIdListArray = cameraManager.cameraIdList

            // Keeps one entry per camera id, so an id already listed is not added twice.
            fun exist(node: LiveDeviceNode): Boolean {
                for (listed in result) {
                    if (listed.id == node.id)
                        return true
                }

                return false
            }

            // Only back and front lenses are listed; any other facing value is skipped.
            for (cameraId in cameraIdListArray) {
                val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
                val facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)

                fun append(record: LiveDeviceNode) {
                    if (!exist(record)) {
                        result.add(record)
                    }
                }

                if (facing == CameraMetadata.LENS_FACING_BACK) {
                    append(LiveDeviceNode(cameraId, "后置相机"))
                }

                if (facing == CameraMetadata.LENS_FACING_FRONT) {
                    append(LiveDeviceNode(cameraId, "前置相机"))
                }
            }

            // Added after the local cameras, so it is always last; if an exception stops the loop
            // early, the partial list is returned without it.
            result.add(LiveDeviceNode("1111", "网络相机"))
        } catch (e: Exception) {
            logger.error(e.message, e)
        }

        return result.toList()
    }

    /**
     * Returns whatever the platform gives for the id, or "" when the lookup throws.
     */
    fun getAndroidId(): String? {
        try {
            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            logger.error(e.message, e)
        }

        return ""
    }

    fun getManufacturer(): String {
        return Build.MANUFACTURER
    }

    /**
     * The ids here are matched by the audio setters: "Mic" selects the built-in input there, while
     * "System" matches no input case, so the board path falls back to the headset mic with
     * recording gain 0 and the sound card path mutes every input.
     */
    fun getMicDevices(): List<LiveDeviceNode> {
        val result = mutableListOf<LiveDeviceNode>()

        try {
            if (isHushidaDevice()) {
                result.add(LiveDeviceNode("Mic", "内置麦克风"))
            } else if (isTripodDevice()) {
                result.add(LiveDeviceNode("Mic", "内置麦克风"))
            } else {
                result.add(LiveDeviceNode("System", "默认音频输入"))
            }
        } catch (e: Exception) {
            logger.error(e.message, e)
        }

        return result.toList()
    }

    fun getModel(): String {
        return Build.MODEL
    }

    /**
     * Reads the property once; an unreadable or blank value becomes "unknown", which is non-empty,
     * so getprop is not run again.
     */
    fun getProductVersion(): String {
        if (productVersion.isEmpty()) {
            productVersion = getSystemProperty("ro.product.version")
            if (productVersion.isEmpty()) {
                productVersion = "unknown"
            }
        }

        return productVersion
    }

    /**
     * "Spk" is the output id the audio setters check for; without it in outputList they set the
     * speaker volume to 0.
     */
    fun getSpeakerDevices(): List<LiveDeviceNode> {
        val result = mutableListOf<LiveDeviceNode>()

        try {
            if (isHushidaDevice()) {
                result.add(LiveDeviceNode("Spk", "内置扬声器"))
            } else if (isTripodDevice()) {
                result.add(LiveDeviceNode("Spk", "内置扬声器"))
            } else {
                result.add(LiveDeviceNode("System", "默认音频输出"))
            }
        } catch (e: Exception) {
            logger.error(e.message, e)
        }

        return result.toList()
    }

    fun getIpv4Addresses(): List<String> {
        val result = mutableListOf<String>()

        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()

            for (networkInterface in interfaces) {
                for (address in networkInterface.interfaceAddresses) {
                    val inetAddr = address.address

                    if (inetAddr is Inet4Address && !inetAddr.isLoopbackAddress) {
                        result.add("${inetAddr.hostAddress}/${address.networkPrefixLength.toInt()}")
                    }
                }
            }
        } catch (e: Exception) {
            logger.error(e.message, e)
        }

        return result.toList()
    }

    /**
     * Gives "Android <release>(<product version>)", with the product version taken from the cache
     * in getProductVersion.
     */
    fun getOsVersion(): String {
        val osVersion = Build.VERSION.RELEASE
        val productVersion = getProductVersion()

        return if (productVersion.isEmpty()) {
            "Android $osVersion"
        } else {
            "Android $osVersion($productVersion)"
        }
    }

    /**
     * Runs the getprop command and returns its first output line trimmed, or "" on any failure.
     */
    private fun getSystemProperty(property: String): String {
        return try {
            val process = Runtime.getRuntime().exec("getprop $property")
            // readLine returns null when getprop prints nothing. The resulting exception is
            // caught, and "" is returned. The reader is closed and the process ended either way.
            try { process.inputStream.bufferedReader().use { it.readLine() }.trim() } finally { process.destroy() }
        } catch (e: Exception) {
            logger.error("SystemManager.getSystemProperty", e)
            ""
        }
    }

    /**
     * isHushidaDevice is checked first, so a device matching both checks takes only the board
     * path. The flag is set only after Vcamera.init returns without throwing. The defaults go
     * straight to the hardware on this thread, not through the queue used by setDeviceAudio; the
     * sound card path starts with input gain 0.
     */
    fun initDevices() {
        try {
            if (isHushidaDevice()) { //初始化
                Vcamera.init()
                frameOutputOpen = true
                setDeviceBoardAudio(listOf("Mic"), listOf("Spk"), 100, 100, "11")
            } else if (isTripodDevice()) {
                Vcamera.init()
                frameOutputOpen = true
                setDeviceSoundCardAudio(listOf("Mic"), listOf("Spk"), 0, 100, "11")
            }
        } catch (e: Exception) {
            logger.error(e.message, e)
        }
    }

    /**
     * Case-insensitive match on the manufacturer. Each call logs the device info line and reads
     * the cached product version.
     */
    fun isTripodDevice(): Boolean {
        try {
            val manufacturer = Build.MANUFACTURER
            logger.info("SystemManager获取到设备信息=[[{}][{}][{}]]", manufacturer, Build.MODEL, getProductVersion())

            return manufacturer.contains("9Tripod", true)
        } catch (e: Exception) {
            logger.error(e.message, e)
        }

        return false
    }

    /**
     * Case-sensitive match on the product version, so the "unknown" fallback never matches.
     */
    fun isHushidaDevice(): Boolean {
        try {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            val productVersion = getProductVersion()
            logger.info("SystemManager获取到设备信息=[[{}][{}][{}]]",
                manufacturer, model, productVersion)

            return productVersion.contains("hushida")
        } catch (e: Exception) {
            logger.error(e.message, e)
        }
        return false
    }

    /**
     * A failed send is logged and that frame is dropped; callers are not told.
     */
    fun sendData(data: ByteArray, offset: Int, size: Int) {
        try {
            Vcamera.send(data, offset, size, intArrayOf(0, 0))
        } catch (e: Exception) {
            logger.error(e.message, e)
        }
    }

    // A streaming or a recording app on the board reads the same virtual camera, and the board
    // SDK tells the app neither, so both report that the output is open.
    fun isStreaming(): Boolean = frameOutputOpen

    fun isRecording(): Boolean = frameOutputOpen

    /** One composed RGBA frame to the board's virtual camera. */
    fun sendFrame(data: ByteArray, width: Int, height: Int) {
        // Sends the whole array from offset 0; errors are logged inside sendData.
        sendData(data, 0, data.size)
    }

    fun setDeviceAudio(inputList: List<String>, outputList: List<String>, inputVolume: Int, outputVolume: Int, mixMode: String) {
        logger.info("setDeviceAudioByMeta inputList=[{}]", inputList)
        logger.info("setDeviceAudioByMeta outputList=[{}]", outputList)
        logger.info("setDeviceAudioByMeta inputVolume=[{}] outputVolume=[{}] mixMode=[{}]", inputVolume, outputVolume, mixMode)

        // Runs on IO, so this returns before the hardware changes. One call at a time, in the
        // order made, so the newest setting is the one applied last.
        CoroutineScope(audioDispatcher).launch {
            // Both checks run, so a device matching both gets both setters, board first. The
            // setters catch their own exceptions, so one failed change does not stop later queued
            // ones.
            if (isHushidaDevice()) {
                setDeviceBoardAudio(inputList, outputList, inputVolume, outputVolume, mixMode)
            }
            if (isTripodDevice()) {
                setDeviceSoundCardAudio(inputList, outputList, inputVolume, outputVolume, mixMode)
            }
        }
    }

    fun setDeviceBoardAudio(inputList: List<String>, outputList: List<String>, inputVolume: Int, outputVolume: Int, mixMode: String) {
        logger.info("setDeviceBoardAudioByMetaV4 inputList=[{}]", inputList)
        logger.info("setDeviceBoardAudioByMetaV4 outputList=[{}]", outputList)
        logger.info("setDeviceBoardAudioByMetaV4 inputVolume=[{}] outputVolume=[{}] mixMode=[{}]", inputVolume, outputVolume, mixMode)

        try {
            // Percent to a gain with one decimal place: 100 gives 1.0, 73 gives 0.73 and rounds to
            // 0.7, 0 gives 0.0. No clamping is done here.
            var volumeRecording = BigDecimal(inputVolume / 100.0).setScale(1, RoundingMode.HALF_UP).toFloat()
            var volumeBackground = BigDecimal(outputVolume / 100.0).setScale(1, RoundingMode.HALF_UP).toFloat()
            val instance = Vaudio.getInstance(MainApp.getAppContext())

            // The speaker level stays as given only when "Spk" is selected; otherwise background
            // playback gets 0.
            if (!outputList.contains("Spk")) {
                volumeBackground = 0.0f
            }

            when {
                // Checked in order Mic, Line, Hdmi, so a list holding several uses the first
                // match. Mic and Line select the same line-in path.
                inputList.contains("Mic") -> {
                    instance.selectLineIn()
                }

                inputList.contains("Line") -> {
                    instance.selectLineIn()
                }

                inputList.contains("Hdmi") -> {
                    instance.selectHdmiIn()
                }

                else -> {
                    // With no known input the headset mic is selected but recorded at 0 gain.
                    instance.selectHeadsetMic()

                    volumeRecording = 0.0f
                }
            }

            // The mix mode is set before the volumes, so the gains are applied last.
            setSoundMixMode(mixMode)
            instance.setHwAudioRecordVolume(volumeRecording)
            instance.setHwAudioPlayerVolume(volumeBackground)
        } catch (e: Exception) {
            logger.error(e.message, e)
        }
    }

    fun setDeviceSoundCardAudio(inputList: List<String>, outputList: List<String>, inputVolume: Int, outputVolume: Int, mixMode: String) {
        try {
            // Same percent-to-gain rounding as setDeviceBoardAudio, for example 100 to 1.0.
            val volumeRecording = BigDecimal(inputVolume / 100.0).setScale(1, RoundingMode.HALF_UP).toFloat()
            val volumeBackground = BigDecimal(outputVolume / 100.0).setScale(1, RoundingMode.HALF_UP).toFloat()

            // The in-ear monitor and built-in speaker outputs always get the same level.
            if (outputList.contains("Spk")) {
                soundCard.setVolume(SoundCardConstants.VOLUME_OUT_IEM, volumeBackground)
                soundCard.setVolume(SoundCardConstants.VOLUME_OUT_BUILD_IN_SPEAKER, volumeBackground)
            } else {
                //静音
                soundCard.setVolume(SoundCardConstants.VOLUME_OUT_IEM, 0.0f)
                soundCard.setVolume(SoundCardConstants.VOLUME_OUT_BUILD_IN_SPEAKER, 0.0f)
            }
            when {
                // Checked in order Mic, Isk, Wireless. Each case switches the mic channel, then
                // gives the chosen input the recording gain and sets every other input,
                // accompaniment ones included, to 0.
                inputList.contains("Mic") -> {
                    soundCard.switchMicChannel(SoundCardConstants.CHANNEL_MIC_BUILD_IN)
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_BUILD_IN_MIC, volumeRecording)
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_WIRELESS_MIC, 0.0f)
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_ISK, 0.0f)
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_ACCOMPANY_LINE_IN, 0.0f)
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_ACCOMPANY_HDMI_ARC_BLUETOOTH_IN, 0.0f)
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_ACCOMPANY_USB_UAC, 0.0f)
                }
                inputList.contains("Isk") -> {
                    soundCard.switchMicChannel(SoundCardConstants.CHANNEL_MIC_ISK)
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_BUILD_IN_MIC, 0.0f)
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_WIRELESS_MIC, 0.0f)
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_ISK, volumeRecording)
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_ACCOMPANY_LINE_IN, 0.0f)
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_ACCOMPANY_HDMI_ARC_BLUETOOTH_IN, 0.0f)
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_ACCOMPANY_USB_UAC, 0.0f)
                }
                inputList.contains("Wireless") -> {
                    soundCard.switchMicChannel(SoundCardConstants.CHANNEL_MIC_WIRELESS)
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_BUILD_IN_MIC, 0.0f)
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_WIRELESS_MIC, volumeRecording)
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_ISK, 0.0f)
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_ACCOMPANY_LINE_IN, 0.0f)
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_ACCOMPANY_HDMI_ARC_BLUETOOTH_IN, 0.0f)
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_ACCOMPANY_USB_UAC, 0.0f)
                }
                else -> {
                    // No known input: every input channel is muted, as the board mutes its
                    // recording gain, and the speakers keep what was set above.
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_BUILD_IN_MIC, 0.0f)
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_WIRELESS_MIC, 0.0f)
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_ISK, 0.0f)
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_ACCOMPANY_LINE_IN, 0.0f)
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_ACCOMPANY_HDMI_ARC_BLUETOOTH_IN, 0.0f)
                    soundCard.setVolume(SoundCardConstants.VOLUME_IN_ACCOMPANY_USB_UAC, 0.0f)
                }
            }
            // Runs after all volumes, on this path also setting the speaker and IEM function
            // switches.
            setSoundMixMode(mixMode)
        } catch (e: Exception) {
            logger.error(e.message, e)
        }
    }

    /**
     * 设置音频在最终的混音效果
     * @param mode String "00" or "01" or "10" or "11"
     */
    fun setSoundMixMode(mode: String) {
        //最终的结果
        var muteMic = false; var muteSpeaker = false; var mixToRecord = true
        // Any other string keeps the defaults above, which equal "11".
        when (mode) {
            "00" -> {
                muteMic = false; muteSpeaker = false; mixToRecord = false
            }
            "01" -> {
                muteMic = false; muteSpeaker = true; mixToRecord = true
            }
            "10" -> {
                muteMic = true; muteSpeaker = false; mixToRecord = true
            }
            "11" -> {
                muteMic = false; muteSpeaker = false; mixToRecord = true
            }
        }
        val micBit = if (muteMic) 1 else 0
        val speakerBit = if (muteSpeaker) 1 else 0
        val mixBit = if (mixToRecord) 1 else 0
        // Bit 3 is the speaker mute, bit 2 the mic mute and bit 0 the mix flag: "00" gives 0, "01"
        // gives 9, "10" gives 5 and "11" gives 1.
        val data = (speakerBit shl 3) or (micBit shl 2) or mixBit
        // Sent to Vaudio on every device type, before the sound card switches.
        Vaudio.getInstance(MainApp.getAppContext()).setHelperMode(data)
        if (isTripodDevice()) {
            // The built-in speaker switch follows the speaker mute; the IEM switch is always on.
            soundCard.setSoundFunctionSwitch(SoundCardConstants.FUNCTION_SWITCH_BUILD_IN_SPEAKER, !muteSpeaker)
            soundCard.setSoundFunctionSwitch(SoundCardConstants.FUNCTION_SWITCH_IEM, true)
        }
        logger.info("SystemManager.setDeviceSoundMix muteMic=[{}] muteSpeaker=[{}] mixToRecord=[{}] mode=[{}]",
            muteMic, muteSpeaker, mixToRecord, data)
    }

    companion object {
        @Volatile
        private var instance: SystemManager? = null

        /**
         * Returns the singleton instance of `SystemManager`.
         *
         * @param context the context used to initialize the `SystemManager`
         * @return the singleton instance of `SystemManager`
         */
        fun getInstance(context: Context): SystemManager {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second read inside the lock stops two threads from each creating one. Only
            // the first caller's context is kept; later contexts are ignored.
            var i = instance
            if (i == null) {
                synchronized(this) {
                    i = instance
                    if (i == null) {
                        i = SystemManager(context)
                        instance = i
                    }
                }
            }
            return i!!
        }
    }

}
