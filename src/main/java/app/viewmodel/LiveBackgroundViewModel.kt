/*
 * Keeps Compose state for a live-background screen in step with the background media held by
 * LiveMetaManager. Each action launches a coroutine in viewModelScope that reads or edits the
 * manager's meta and then stamps lastUpdateTime with the current time, which serves as a change
 * signal. The init collector also stamps it whenever the manager's preview version is positive.
 * loadMetaInfo rebuilds mediaNodes and playAlpha from a fresh snapshot, so edits appear there only
 * after it runs again.
 */
package app.viewmodel

import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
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
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class LiveBackgroundViewModel : ViewModel(), LoggerAware {
    val tickFlow = MutableSharedFlow<Long>()
    val sharedTicks = tickFlow.asSharedFlow()

    val lastUpdateTime = mutableLongStateOf(0)
    val mediaNodes = mutableStateListOf<LiveMediaImageNode>()
    val playAlpha = mutableIntStateOf(100)

    init {
        // Refresh whenever the manager reports a positive preview value
        viewModelScope.launch {
            LiveMetaManager.obtainManager().previewVersionFlow.collect {
                if (it > 0) {
                    refreshUi()
                }
            }
        }
    }

    private fun refreshUi() {
        lastUpdateTime.longValue = System.currentTimeMillis()
    }

    fun importMediaFiles(filePathList: List<String>) {
        viewModelScope.launch {
            filePathList.forEach {
                val imageInfo = MediaInfo.readImageSize(it)
                // Hashing the path together with a fresh UUID gives each import its own id, so
                // importing the same path twice adds two entries with different ids.
                val srcID = SecureUtil.md5(it + IdUtil.fastUUID())
                val name = FileUtil.getName(it)
                val size = FileUtil.size(File(it))
                val node = LiveSrcImageNode(srcID, name, it, size,
                    imageInfo.width, imageInfo.height)
                LiveMetaManager.obtainManager().addBgMedia(node)
            }
            // Runs once after the whole list is added, not once per file.
            refreshUi()
        }
    }

    fun loadMetaInfo() {
        viewModelScope.launch {
            val info = LiveMetaManager.obtainManager().snapshotMeta()
            mediaNodes.clear()
            info.srcBgMeta.mediaList.forEach {
                // Every node gets the same currentMediaId from the snapshot alongside its own id.
                mediaNodes.add(LiveMediaImageNode(it.id, Uri.parse(it.filePath), currentId = info.srcBgMeta.currentMediaId))
            }
            playAlpha.intValue = info.srcBgMeta.playAlpha
        }
    }

    fun removeMedia(id: String) {
        viewModelScope.launch {
            LiveMetaManager.obtainManager().removeBgMedia(id)
            refreshUi()
        }
    }

    fun updatePlayAlpha(alpha: Int) {
        // The state is set at once so the UI shows the new alpha before the coroutine saves it;
        // the coroutine then reads playAlpha back, so it saves whatever value is current when it
        // runs.
        playAlpha.intValue = alpha
        viewModelScope.launch {
            val info = LiveMetaManager.obtainManager().snapshotMeta()
            info.srcBgMeta.playAlpha = playAlpha.intValue
            LiveMetaManager.obtainManager().updateBgPlay(info.srcBgMeta)
            refreshUi()
        }
    }

    fun selectMedia(id: String) {
        viewModelScope.launch {
            val info = LiveMetaManager.obtainManager().snapshotMeta()
            info.srcBgMeta.currentMediaId = id
            LiveMetaManager.obtainManager().updateBgPlay(info.srcBgMeta)
            refreshUi()
        }
    }
}
