/*
 * Holds the live-broadcast settings as Compose state and forwards each user change to the
 * LiveMetaManager singleton. Setters write local state first, so the UI updates at once, then
 * launch a coroutine in viewModelScope that pushes the value and stamps elapsedTime. loadMetaInfo
 * pulls a snapshot the other way and overwrites every field. The init block also stamps
 * elapsedTime whenever the manager's preview version flow emits a positive value. One-off messages
 * such as toasts travel through a shared flow rather than through state.
 */
package app.viewmodel

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.audio.service.LiveMetaManager
import app.audio.util.LoggerAware

import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.model.LiveButtonOption

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

// 统一的UI事件处理
class LiveViewModel : ViewModel(), LoggerAware {
    /**
     * With no replay and no extra buffer, an event emitted while nothing collects events is
     * dropped, so the UI must already be collecting before toggleStreaming can show its toast.
     */
    private val _events = MutableSharedFlow<UiEvent>()
    val events = _events.asSharedFlow()

    /**
     * Sealed so a when over events can be exhaustive; ShowToast is the only case.
     */
    sealed class UiEvent {
        data class ShowToast(val message: String) : UiEvent()
    }

    // 最近一次更新的时间戳
    val elapsedTime = mutableLongStateOf(0L)

    // 相机列表
    val cameraList = mutableStateListOf<String>()

    // 扬声器列表
    val speakerList = mutableStateListOf<String>()

    // 拾音器列表
    val microphoneList = mutableStateListOf<String>()

    // 流地址
    val streamUrl = mutableStateOf("")

    // 串流连接状态
    val cameraConnectStatus = mutableIntStateOf(0)

    // 转播窗口透明度
    val cameraAlpha = mutableIntStateOf(100)

    // 转播窗口绿幕相似度
    val greenSimilarity = mutableIntStateOf(0)

    // 拾音器音量
    val microphoneVolume = mutableIntStateOf(100)

    // 扬声器音量
    val speakerVolume = mutableIntStateOf(100)

    // 声音混流模式
    val soundMixMode = mutableStateOf("11")

    init {
        viewModelScope.launch {
            // The collection lasts as long as the ViewModel and is cancelled with viewModelScope;
            // a version of 0 or below is not treated as an update.
            LiveMetaManager.obtainManager().previewVersionFlow.collect {
                if (it > 0) {
                    updateElapsedTime()
                }
            }
        }
    }

    /**
     * 构建转播相机配置项
     */
    fun buildCameraOptions(): List<LiveButtonOption> {
        // Builds one option per camera device from the device config, in the order given, using
        // each device's id and title; no devices gives an empty list.
        val cameraOptions = mutableListOf<LiveButtonOption>()
        MainApp.deviceConfig().getCameraDevices().forEach {
            cameraOptions.add(LiveButtonOption(it.id, it.title))
        }
        return cameraOptions
    }

    /**
     * 构建扬声器配置项
     */
    fun buildSpeakerOptions(): List<LiveButtonOption> {
        // Same mapping as buildCameraOptions, over the speaker devices.
        val speakerOptions = mutableListOf<LiveButtonOption>()
        MainApp.deviceConfig().getSpeakerDevices().forEach {
            speakerOptions.add(LiveButtonOption(it.id, it.title))
        }
        return speakerOptions
    }

    /**
     * 构建拾音器配置项
     */
    fun buildMicrophoneOptions(): List<LiveButtonOption> {
        // Same mapping as buildCameraOptions, over the microphone devices.
        val microphoneOptions = mutableListOf<LiveButtonOption>()
        MainApp.deviceConfig().getMicDevices().forEach {
            microphoneOptions.add(LiveButtonOption(it.id, it.title))
        }
        return microphoneOptions
    }

    /**
     * 校验串流地址
     */
    fun isValidStreamUrl(url: String): Boolean {
        if (url.isEmpty()) {
            return false
        }
        return when {
            url.startsWith("rtmp") -> true
            url.startsWith("http") -> true
            url.startsWith("https") -> true
            url.startsWith("rtsp") -> true
            else -> false
        }
    }

    /**
     * 拉取最新的meta信息
     */
    fun loadMetaInfo() {
        viewModelScope.launch {
            // The snapshot is read once and every field below is overwritten from it, replacing
            // any local value set since the last load.
            val currentMeta = LiveMetaManager.obtainManager().snapshotMeta()
            // 相机
            cameraList.clear()
            cameraList.addAll(currentMeta.srcDeviceMeta.cameraList)
            // An empty device list is shown as a single "none" entry, so after this runs the list
            // the UI observes is never empty; speakers and microphones follow the same rule below.
            if (cameraList.isEmpty()) {
                cameraList.add("none")
            }
            // Assigned directly, bypassing the setStreamUrl guard, so the URL is refreshed even
            // while the status is 2.
            streamUrl.value = currentMeta.srcDeviceMeta.cameraConnectUrl
            cameraConnectStatus.intValue = currentMeta.srcDeviceMeta.cameraConnectStatus
            // 扬声器
            speakerList.clear()
            speakerList.addAll(currentMeta.srcDeviceMeta.speakerList)
            if (speakerList.isEmpty()) {
                speakerList.add("none")
            }
            // 拾音器
            microphoneList.clear()
            microphoneList.addAll(currentMeta.srcDeviceMeta.microphoneList)
            if (microphoneList.isEmpty()) {
                microphoneList.add("none")
            }
            cameraAlpha.intValue = currentMeta.srcDeviceMeta.cameraAlpha
            greenSimilarity.intValue = currentMeta.srcDeviceMeta.cameraGreenSimilarity
            microphoneVolume.intValue = currentMeta.srcDeviceMeta.microphoneVolume
            speakerVolume.intValue = currentMeta.srcDeviceMeta.speakerVolume
            soundMixMode.value = currentMeta.srcDeviceMeta.soundMixMode
        }
    }

    /**
     * 推送相机内容
     */
    fun pushCameraList(newList: List<String>) {
        viewModelScope.launch {
            // The timestamp is stamped only after the manager call returns within this coroutine.
            LiveMetaManager.obtainManager().updateCameraList(newList)
            updateElapsedTime()
        }
    }

    /**
     * 推送拾音器内容
     */
    fun pushMicrophoneList(microphoneList: List<String>) {
        viewModelScope.launch {
            LiveMetaManager.obtainManager().updateMicrophoneList(microphoneList)
            updateElapsedTime()
        }
    }

    /**
     * 推送扬声器内容
     */
    fun pushSpeakerList(newList: List<String>) {
        viewModelScope.launch {
            LiveMetaManager.obtainManager().updateSpeakerList(newList)
            updateElapsedTime()
        }
    }

    /**
     * 设置转播窗口透明度
     */
    fun setCameraAlpha(alpha: Int) {
        this.cameraAlpha.intValue = alpha
        // State is read when the coroutine runs rather than when this method is called, so two
        // quick changes both send the latest pair.
        viewModelScope.launch {
            // Both window parameters are always sent together, so the value not being changed is
            // re-sent from current state. The camera volume is fixed at 100.
            LiveMetaManager.obtainManager().setCameraParams(
                alpha = this@LiveViewModel.cameraAlpha.intValue,
                greenSimilarity = this@LiveViewModel.greenSimilarity.intValue,
                volume = 100,
            )
            updateElapsedTime()
        }
    }


    /**
     * 设置转播窗口绿幕相似度
     */
    fun setGreenSimilarity(threshold: Int) {
        this.greenSimilarity.intValue = threshold
        // Same pairing as setCameraAlpha: alpha is re-read from state so both window values reach
        // the manager together.
        viewModelScope.launch {
            LiveMetaManager.obtainManager().setCameraParams(
                alpha = this@LiveViewModel.cameraAlpha.intValue,
                greenSimilarity = this@LiveViewModel.greenSimilarity.intValue,
                volume = 100,
            )
            updateElapsedTime()
        }
    }

    /**
     * 连播或者取消串流
     */
    fun toggleStreaming() {
        // Status 2 is treated as streaming, and this branch sends 0 for the current URL; any other
        // status, such as 0 or 1, takes the start branch and sends 2.
        if (this.cameraConnectStatus.intValue == 2) {
            viewModelScope.launch {
                LiveMetaManager.obtainManager().updateCameraConnect(
                    streamUrl.value,
                    0
                )
            }
            // The local status changes right away, before the launched update reaches the manager,
            // so the UI does not wait for it.
            this@LiveViewModel.cameraConnectStatus.intValue = 0
        } else {
            // 校验流地址
            if (!isValidStreamUrl(streamUrl.value)) {
                viewModelScope.launch {
                    _events.emit(UiEvent.ShowToast("请输入正确的媒体流地址"))
                }
                // An invalid URL returns early, so neither the status nor elapsedTime changes.
                return
            }
            viewModelScope.launch {
                LiveMetaManager.obtainManager().updateCameraConnect(
                    streamUrl.value,
                    2
                )
            }
            this@LiveViewModel.cameraConnectStatus.intValue = 2
        }
        // This runs synchronously in both branches, so the timestamp can be stamped before the
        // manager has received the change.
        updateElapsedTime()
    }

    /**
     * 设置流地址
     */
    fun setStreamUrl(url: String) {
        // The URL is editable only while the status is below 2; at status 2 a new URL is dropped
        // without notice, so it stays equal to the one the stream was started with.
        if (this.cameraConnectStatus.intValue < 2) {
            streamUrl.value = url
        }
    }

    /**
     * 设置麦克风音量
     */
    fun setMicrophoneVolume(volume: Int) {
        this.microphoneVolume.intValue = volume
        // Unlike the camera setters, this sends the argument itself rather than reading state
        // later.
        viewModelScope.launch {
            LiveMetaManager.obtainManager().setMicrophoneVolume(volume)
            updateElapsedTime()
        }
    }

    /**
     * 设置扬声器音量
     */
    fun setSpeakerVolume(volume: Int) {
        this.speakerVolume.intValue = volume
        viewModelScope.launch {
            LiveMetaManager.obtainManager().setSpeakerVolume(volume)
            updateElapsedTime()
        }
    }

    /**
     * 声音混流模式
     */
    fun setSoundMixMode(mode: String) {
        // The mode is stored and sent as given, with no check; "11" is only the default until
        // loadMetaInfo or this call replaces it.
        this.soundMixMode.value = mode
        viewModelScope.launch {
            LiveMetaManager.obtainManager().setSoundMixMode(mode)
            updateElapsedTime()
        }
    }

    /**
     * 记录最近一次更新的时间
     */
    private fun updateElapsedTime() {
        // Wall-clock milliseconds from System.currentTimeMillis; a change in the value, not its
        // size, signals that something was updated.
        elapsedTime.longValue = System.currentTimeMillis()
    }
}
