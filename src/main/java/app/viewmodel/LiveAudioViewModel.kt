/*
 * Holds the editable state of a live audio screen: source folders, playback settings, stream
 * source and volume. It mirrors that state from a snapshot of LiveMetaManager's metadata. Each
 * setter reads a fresh snapshot, changes one field and writes it back through the manager on
 * viewModelScope. Every write then stamps progressTime with the current time, and so does each
 * positive version from the manager's preview flow. UI code can watch that single value to know
 * when to call loadSourceMeta again. One-off messages go out on events.
 */
package app.viewmodel

import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.audio.service.LiveMetaManager
import app.audio.util.LoggerAware
import app.audio.util.MediaInfo
import cn.hutool.core.io.FileUtil
import cn.hutool.core.util.IdUtil
import cn.hutool.crypto.SecureUtil
import com.quavario.omegastudio.model.LiveMediaAudioFolderNode
import com.quavario.omegastudio.model.LiveSrcAudioFolderNode
import com.quavario.omegastudio.model.LiveSrcAudioNode
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class LiveAudioViewModel() : ViewModel(), LoggerAware {

    sealed class UiEvent {
        data class ShowToast(val message: String) : UiEvent()
    }
    /**
     * A plain MutableSharedFlow with no replay, so a toast emitted while nothing is collecting is
     * dropped.
     */
    private val eventFlow = MutableSharedFlow<UiEvent>()
    val events = eventFlow.asSharedFlow()

    /**
     * Acts only as a change signal: it holds the wall-clock millis of the last write or of the
     * last positive preview version, never an elapsed time.
     */
    val progressTime = mutableLongStateOf(0)

    // 数据源
    val folders = mutableStateListOf<LiveMediaAudioFolderNode>()

    val sourceTypes = mutableStateListOf<String>()

    val sourceUrl = mutableStateOf("local")
    /**
     * This class only ever sets 0 or 2, and togglePlayback treats 2 as the running state.
     */
    val sourceStatus = mutableIntStateOf(0)

    // 播放顺序
    val playOrder = mutableStateOf("loop")
    // 音频播放设置
    val playMode = mutableStateOf("overlay")
    val playInterval = mutableStateOf("10")
    val volume = mutableIntStateOf(100)

    init {
        viewModelScope.launch {
            // The collection is tied to viewModelScope, so it stops when the ViewModel is cleared.
            // Versions of 0 or below are ignored.
            LiveMetaManager.obtainManager().previewVersionFlow.collect { state ->
                if (state > 0) {
                    updateProgressTime()
                }
            }
        }
    }

    /******************** 数据操作方法 ********************/

    private fun updateProgressTime(){
        progressTime.longValue = System.currentTimeMillis()
    }

    fun isStreamUrl(data: String):Boolean {
        if (data.isEmpty()) {
            return false
        }
        if (data.startsWith("rtmp")) {
            return true
        }
        if (data.startsWith("http")) {
            return true
        }
        if (data.startsWith("https")) {
            return true
        }
        if (data.startsWith("rtsp")) {
            return true
        }

        return false
    }

    // 添加文件夹
    fun addFolders(filePathList: List<String>) {
        viewModelScope.launch {
            for (filePath in filePathList) {
                val list = mutableListOf<LiveSrcAudioNode>()

                // The walk goes into subfolders, so files from nested folders all land in one flat
                // item list under the top folder.
                for (file in FileUtil.loopFiles(filePath)) {
                    val mediaInfo = MediaInfo.readMetadata(file.absolutePath)
                    list.add(
                        LiveSrcAudioNode(
                            id = SecureUtil.md5(file.absolutePath + IdUtil.fastUUID()),
                            name = FileUtil.getName(file.absolutePath),
                            filePath = file.absolutePath,
                            fileSize = FileUtil.size(file),
                            mediaDuration = mediaInfo.duration
                            ))
                }

                val folder = LiveSrcAudioFolderNode(
                    id = SecureUtil.md5(filePath + IdUtil.fastUUID()),
                    name = FileUtil.getName(filePath),
                    filePath = filePath,
                    itemList = list)

                // Each folder is handed to the manager as soon as its scan finishes, but
                // progressTime is stamped only once, after all paths are done.
                LiveMetaManager.obtainManager().addAudioMedia(folder)
            }

            updateProgressTime()
        }
    }

    fun loadSourceMeta(){
        viewModelScope.launch {
            val meta = LiveMetaManager.obtainManager().snapshotMeta()

            // Clears and rebuilds the list rather than merging, so entries the manager no longer
            // has disappear.
            folders.clear()

            for (m in meta.srcAudioMeta.mediaList) {
                folders.add(
                    LiveMediaAudioFolderNode(
                        id = m.id,
                        title = m.name,
                        path = Uri.parse(m.filePath),
                        fileList = m.itemList.map { item -> Uri.parse(item.filePath) }.toMutableList()
                    )
                )
            }

            sourceTypes.clear()
            // Only one source type is kept in the snapshot, so the list is reset to that single
            // entry.
            sourceTypes.add(meta.srcAudioMeta.playSourceType)
            sourceUrl.value = meta.srcAudioMeta.playSouraceUrl
            sourceStatus.intValue = meta.srcAudioMeta.playSourceStatus

            playOrder.value = meta.srcAudioMeta.playOrder
            playMode.value = meta.srcAudioMeta.playMode
            playInterval.value = meta.srcAudioMeta.playInterval
            volume.intValue = meta.srcAudioMeta.playVolume
        }
    }

    fun deleteItem(id: String) {
        viewModelScope.launch {
            LiveMetaManager.obtainManager().removeAudioMedia(id)

            updateProgressTime()
        }
    }

    /**
     *  更新音频的播放运行参数
     */
    fun updatePlayInterval(data: String) {
        viewModelScope.launch {
            val meta = LiveMetaManager.obtainManager().snapshotMeta()
            // Same pattern as the other update methods: only this one field is changed before the
            // whole srcAudioMeta is pushed back.
            meta.srcAudioMeta.playInterval = data
            LiveMetaManager.obtainManager().updateAudioPlay(meta.srcAudioMeta)

            updateProgressTime()
        }
    }

    fun updatePlayMode(data: String) {
        viewModelScope.launch {
            val meta = LiveMetaManager.obtainManager().snapshotMeta()
            meta.srcAudioMeta.playMode = data
            LiveMetaManager.obtainManager().updateAudioPlay(meta.srcAudioMeta)

            updateProgressTime()
        }
    }

    fun updatePlayOrder(data: String) {
        viewModelScope.launch {
            val meta = LiveMetaManager.obtainManager().snapshotMeta()
            meta.srcAudioMeta.playOrder = data
            LiveMetaManager.obtainManager().updateAudioPlay(meta.srcAudioMeta)

            updateProgressTime()
        }
    }

    /**
     * 直播源切换
     */
    fun togglePlayback() {
        // Status 2 is switched off without checking the URL. Any other status, such as 0 or 1,
        // moves to 2 only if the URL passes isStreamUrl.
        if (sourceStatus.intValue == 2) {
            sourceStatus.intValue = 0
        } else {
            if (!isStreamUrl(sourceUrl.value)) {
                viewModelScope.launch {
                    eventFlow.emit(UiEvent.ShowToast("请输入正确的媒体流地址"))
                }

                // Returning here leaves sourceStatus unchanged and writes nothing to the manager.
                return
            } else {
                sourceStatus.intValue = 2
            }
        }

        viewModelScope.launch {
            val meta = LiveMetaManager.obtainManager().snapshotMeta()

            meta.srcAudioMeta.playSouraceUrl = sourceUrl.value
            meta.srcAudioMeta.playSourceStatus = sourceStatus.intValue

            LiveMetaManager.obtainManager().setAudioSource(meta.srcAudioMeta.playSourceType, meta.srcAudioMeta.playSouraceUrl, meta.srcAudioMeta.playSourceStatus)

            updateProgressTime()
        }
    }

    fun updateSourceTypes(data: List<String>) {
        val temp = data.toMutableList()
        // An empty selection falls back to "local", so temp[0] below always exists.
        if (temp.isEmpty()) {
            temp.add("local")
        }

        viewModelScope.launch {
            sourceTypes.clear();
            sourceTypes.addAll(temp)

            val meta = LiveMetaManager.obtainManager().snapshotMeta()

            // Only the first selected type reaches the manager. Any others stay only in the local
            // sourceTypes list.
            meta.srcAudioMeta.playSourceType = temp[0]
            LiveMetaManager.obtainManager().setAudioSource(meta.srcAudioMeta.playSourceType, meta.srcAudioMeta.playSouraceUrl, meta.srcAudioMeta.playSourceStatus)

            updateProgressTime()
        }
    }

    fun setSourceUrl(data: String) {
        // Edits are ignored while the source is running (status 2), which keeps the URL fixed
        // until togglePlayback stops it.
        if (sourceStatus.intValue < 2) {
            sourceUrl.value = data
        }
    }

    fun updateVolume(value: Int) {
        viewModelScope.launch {
            // The value is stored as given, with no range check in this method.
            val meta = LiveMetaManager.obtainManager().snapshotMeta()
            meta.srcAudioMeta.playVolume = value
            LiveMetaManager.obtainManager().updateAudioPlay(meta.srcAudioMeta)

            updateProgressTime()
        }
    }
}
