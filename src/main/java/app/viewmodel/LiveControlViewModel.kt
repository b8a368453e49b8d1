/*
 * Connects a Compose screen to the shared LiveMetaManager for an image playlist. Importing,
 * removing and selecting media and changing play settings each run in viewModelScope, write
 * through the manager, and then stamp lastTickMillis with the current time. reloadMetadata works
 * the other way: it rebuilds mediaNodes and the four play-setting states from a manager snapshot.
 * The init block also stamps the time whenever previewVersionFlow emits a positive value. None of
 * the shown methods call reloadMetadata, so the UI lists only change when it is invoked.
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
import com.quavario.omegastudio.model.LiveMediaImageNode
import com.quavario.omegastudio.model.LiveSrcImageNode
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import java.io.File

class LiveControlViewModel : ViewModel(), LoggerAware {

    val tickFlow = MutableSharedFlow<Long>()
    val tickFlowShared: SharedFlow<Long> = tickFlow.asSharedFlow()
    /**
     * Holds wall-clock milliseconds as a change signal. Two stamps within the same millisecond
     * write an equal value, and Compose state does not notify observers of an equal write.
     */
    val lastTickMillis = mutableLongStateOf(0L)

    val mediaNodes = mutableStateListOf<LiveMediaImageNode>()
    val playOrder = mutableStateOf("loop")
    /**
     * Duration and interval are kept as text and passed to the manager unparsed, so "10" here
     * stays a string throughout.
     */
    val playDuration = mutableStateOf("10")
    val playInterval = mutableStateOf("10")
    val playAlpha = mutableIntStateOf(100)

    init {
        viewModelScope.launch {
            LiveMetaManager.obtainManager().previewVersionFlow.collect {
                // Versions of zero or below are ignored, so an initial value of 0 does not produce
                // a stamp.
                if (it > 0L) {
                    updateTimestamp()
                }
            }
        }
    }

    fun importFiles(filePathList: List<String>) {
        viewModelScope.launch {
            filePathList.forEach { filePath ->
                val info = MediaInfo.readImageSize(filePath)
                // Hashing the path together with a fresh UUID gives each import a distinct id.
                // Importing the same path twice therefore yields two separate entries.
                val mediaId = SecureUtil.md5(filePath + IdUtil.fastUUID())
                val fileName = FileUtil.getName(filePath)
                val fileSize = FileUtil.size(File(filePath))
                val srcImageNode = LiveSrcImageNode(
                    mediaId,
                    fileName,
                    filePath,
                    fileSize,
                    info.width,
                    info.height
                )
                LiveMetaManager.obtainManager().addImageMedia(srcImageNode)
            }
            // Stamps once after the whole batch rather than once per file. An empty list still
            // produces a stamp.
            updateTimestamp()
        }
    }

    private fun updateTimestamp() {
        lastTickMillis.longValue = System.currentTimeMillis()
    }

    fun reloadMetadata() {
        viewModelScope.launch {
            val liveMeta = LiveMetaManager.obtainManager().snapshotMeta()
            // Clears before re-adding so removed media disappear. Each node receives the same
            // currentMediaId so it can compare that value with its own id.
            mediaNodes.clear()
            liveMeta.srcImageMeta.mediaList.forEach {
                mediaNodes.add(
                    LiveMediaImageNode(
                        it.id,
                        Uri.parse(it.filePath),
                        liveMeta.srcImageMeta.currentMediaId
                    )
                )
            }
            playOrder.value = liveMeta.srcImageMeta.playOrder
            playDuration.value = liveMeta.srcImageMeta.playDuration
            playInterval.value = liveMeta.srcImageMeta.playInterval
            playAlpha.intValue = liveMeta.srcImageMeta.playAlpha
        }
    }

    fun removeMedia(mediaId: String) {
        viewModelScope.launch {
            LiveMetaManager.obtainManager().removeImageMedia(mediaId)
            updateTimestamp()
        }
    }

    fun selectMedia(mediaId: String) {
        viewModelScope.launch {
            // Reads the meta, changes one field of srcImageMeta and writes the whole srcImageMeta
            // back. The setters below follow the same three steps.
            val liveMeta = LiveMetaManager.obtainManager().snapshotMeta()
            liveMeta.srcImageMeta.currentMediaId = mediaId
            LiveMetaManager.obtainManager().updateImagePlay(liveMeta.srcImageMeta)
            updateTimestamp()
        }
    }

    fun setPlayAlpha(value: Int) {
        viewModelScope.launch {
            val liveMeta = LiveMetaManager.obtainManager().snapshotMeta()
            liveMeta.srcImageMeta.playAlpha = value
            LiveMetaManager.obtainManager().updateImagePlay(liveMeta.srcImageMeta)
            updateTimestamp()
        }
    }

    fun setPlayDuration(data: String) {
        viewModelScope.launch {
            val liveMeta = LiveMetaManager.obtainManager().snapshotMeta()
            liveMeta.srcImageMeta.playDuration = data
            LiveMetaManager.obtainManager().updateImagePlay(liveMeta.srcImageMeta)
            updateTimestamp()
        }
    }

    fun setPlayInterval(data: String) {
        viewModelScope.launch {
            val liveMeta = LiveMetaManager.obtainManager().snapshotMeta()
            liveMeta.srcImageMeta.playInterval = data
            LiveMetaManager.obtainManager().updateImagePlay(liveMeta.srcImageMeta)
            updateTimestamp()
        }
    }

    fun setPlayOrder(data: String) {
        viewModelScope.launch {
            val liveMeta = LiveMetaManager.obtainManager().snapshotMeta()
            liveMeta.srcImageMeta.playOrder = data
            LiveMetaManager.obtainManager().updateImagePlay(liveMeta.srcImageMeta)
            updateTimestamp()
        }
    }
}
