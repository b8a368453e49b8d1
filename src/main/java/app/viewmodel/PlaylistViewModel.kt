package app.viewmodel

import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.audio.service.LiveMetaManager
import app.audio.util.MediaInfo
import app.audio.util.LoggerAware
import app.player.PlaybackProgress
import cn.hutool.core.io.FileUtil
import cn.hutool.core.util.IdUtil
import cn.hutool.crypto.SecureUtil
import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.model.LiveMediaVideoNode
import com.quavario.omegastudio.model.LiveSrcVideoNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import java.io.File

/**
 * Mirrors the shared live metadata held by LiveMetaManager into Compose state and writes user
 * changes back to it. Every change also sets lastUpdateTime, which observers can use as a signal
 * to reload.
 */
class PlaylistViewModel : ViewModel(), LoggerAware {

    private val mutableEvents = MutableSharedFlow<Any>()
    val events = mutableEvents.asSharedFlow()
    /**
     * Wall-clock millis of the latest change. It is set after each write below and after each
     * positive preview version.
     */
    val lastUpdateTime = mutableLongStateOf(0L)
    val mediaNodes = mutableStateListOf<LiveMediaVideoNode>()

    /**
     * This is the default order, which loadState replaces only when the stored order is non-empty.
     */
    val playOrder = mutableStateOf("sequential")
    val volume = mutableIntStateOf(100)


    val initialVolume = mutableIntStateOf(100)
    private var pollJob: Job? = null
    val progress = mutableStateOf(PlaybackProgress(0L, 0L))
    // While above zero, polling does not overwrite the progress (set during a seek)
    var seekCooldown = 0

    init {
        //监听同步变化
        viewModelScope.launch {
            // Only positive versions refresh the timestamp; zero or negative values from the flow
            // are ignored.
            LiveMetaManager.obtainManager().previewVersionFlow.collect { time ->
                if (time > 0) {
                    refreshTimestamp()
                }
            }
        }
    }

    private fun refreshTimestamp() {
        updateTimestamp()
    }

    private fun updateTimestamp() {
        lastUpdateTime.longValue = System.currentTimeMillis()
    }

    /**
     * Files are added one at a time, and the timestamp is refreshed once after the whole list
     * rather than once per file.
     */
    fun importFiles(filePathList: List<String>) {
        viewModelScope.launch {
            filePathList.forEach { filePath ->
                val mInfo = MediaInfo.readMetadata(filePath)
                // The id is the MD5 of the path plus a fresh UUID, so importing the same file
                // twice yields two separate entries with different ids.
                val liveMedia = LiveSrcVideoNode(SecureUtil.md5(filePath + IdUtil.fastUUID()), FileUtil.getName(filePath),
                    filePath,
                    FileUtil.size(File(filePath)), mInfo.duration, mInfo.width, mInfo.height, mInfo.frameRate)
                LiveMetaManager.obtainManager().addVideoMedia(liveMedia)
            }
            refreshTimestamp()
        }
    }

    fun loadState() {
        viewModelScope.launch {
            val meta = LiveMetaManager.obtainManager().snapshotMeta()

            // Clearing before refilling drops media that were removed from the snapshot and keeps
            // entries from appearing twice.
            mediaNodes.clear()
            meta.srcVideoMeta.mediaList.forEach {
                // Every node receives the same currentMediaId, so each node can compare its own id
                // against it.
                mediaNodes.add(LiveMediaVideoNode(it.id, it.mediaDuration, Uri.parse(it.filePath), meta.srcVideoMeta.currentMediaId))
            }

            if(meta.srcVideoMeta.playOrder.isNotEmpty()) {
                playOrder.value = meta.srcVideoMeta.playOrder
            }

            // Unlike playOrder, the volume is copied without any check, so a stored value of 0 is
            // applied as is.
            volume.intValue = meta.srcVideoMeta.playVolume
        }
    }

    fun removeMedia(id: String) {
        viewModelScope.launch {
            logger.info("视频素材移除=[{}]", id)
            LiveMetaManager.obtainManager().removeVideoMedia(id)
            refreshTimestamp()
        }
    }

    fun setCurrentMedia(id: String) {
        viewModelScope.launch {
            logger.info("视频素材设置当前播放=[{}]", id)
            // Takes a snapshot, changes a single field and hands the whole srcVideoMeta to
            // updateVideoPlay. setPlayOrder and setVolume follow the same pattern.
            val meta = LiveMetaManager.obtainManager().snapshotMeta()
            meta.srcVideoMeta.currentMediaId = id
            LiveMetaManager.obtainManager().updateVideoPlay(meta.srcVideoMeta)
            refreshTimestamp()
        }
    }

    fun setPlayOrder(data: String) {
        viewModelScope.launch {
            logger.info("视频素材播放策略调整为=[{}]", data)
            val meta = LiveMetaManager.obtainManager().snapshotMeta()
            meta.srcVideoMeta.playOrder = data
            LiveMetaManager.obtainManager().updateVideoPlay(meta.srcVideoMeta)
            refreshTimestamp()
        }
    }

    fun setVolume(newVolume: Int) {
        viewModelScope.launch {
            logger.info("视频素材音量调整为=[{}]", newVolume)
            val meta = LiveMetaManager.obtainManager().snapshotMeta()
            meta.srcVideoMeta.playVolume = newVolume
            LiveMetaManager.obtainManager().updateVideoPlay(meta.srcVideoMeta)
            refreshTimestamp()
        }
    }

    fun seekTo(position: Float) {
        viewModelScope.launch {
            seekCooldown = 10
            // Position is a fraction of the total duration: with a totalDuration of 200000 ms,
            // 0.25 gives 50000 ms.
            val targetMs = ((position * progress.value.totalDuration).toLong())
            // Progress is updated at once, so the UI jumps before the player finishes seeking.
            progress.value = PlaybackProgress(targetMs, progress.value.totalDuration)

            // The player seek runs on the main dispatcher in its own scope, which is separate from
            // viewModelScope. The cooldown is reset only after the seek call returns.
            CoroutineScope(Dispatchers.Main).launch {
                MainApp.player.seekTo(targetMs)
                seekCooldown = 0
            }
        }
    }

    fun startPolling() {
        pollJob?.cancel()
        pollJob = null

        // Any earlier loop is cancelled first, so only one loop writes progress at a time.
        // viewModelScope ends the loop when the view model is cleared.
        pollJob = viewModelScope.launch(Dispatchers.Main) {
            while (true) {
                // While a seek is pending, the stored progress is kept. Otherwise, every 500 ms it
                // is replaced with the player's current handle.
                if (seekCooldown <= 0) {
                    progress.value = MainApp.player.getPlayerHandle()
                }
                delay(500)
            }
        }
    }
}
