/*
 * Deletes each node's file and drops the node from selectedIds and items, unless a path in any of
 * four meta media lists matches it exactly, in which case only a message is emitted. Refresh time
 * is touched once at the end.
 */
package app.viewmodel

import app.audio.service.LiveMetaManager
import cn.hutool.core.io.FileUtil
import com.quavario.omegastudio.model.LiveRepoNode
import java.io.File

/**
 * 删除未被引用的素材；仍被使用的素材只发送提示，不删除。
 */
class UnusedMediaRemover(private val nodes: List<LiveRepoNode>, private val viewModel: SourceImportViewModel) {
    suspend fun remove() = viewModel.run {
        // One snapshot serves every node, so all nodes are checked against the same meta.
        val meta = LiveMetaManager.obtainManager().snapshotMeta()
        nodes.forEach { node ->
            if (meta.srcBgMeta.mediaList.any { it.filePath == node.path }) {
                mutableEvents.emit(SourceImportViewModel.UiEvent.ImportMessage("背景素材[${FileUtil.mainName(node.path)}]正在使用,请先移除引用!"))
                return@forEach
            }
            if (meta.srcVideoMeta.mediaList.any { it.filePath == node.path }) {
                mutableEvents.emit(SourceImportViewModel.UiEvent.ImportMessage("视频素材[${FileUtil.mainName(node.path)}]正在使用,请先移除引用!"))
                return@forEach
            }
            if (meta.srcImageMeta.mediaList.any { it.filePath == node.path }) {
                mutableEvents.emit(SourceImportViewModel.UiEvent.ImportMessage("贴纸素材[${FileUtil.mainName(node.path)}]正在使用,请先移除引用!"))
                return@forEach
            }
            if (meta.srcAudioMeta.mediaList.any { it.filePath == node.path }) {
                mutableEvents.emit(SourceImportViewModel.UiEvent.ImportMessage("音频素材[${FileUtil.mainName(node.path)}]正在使用,请先移除引用!"))
                return@forEach
            }
            val file = File(node.path)
            // A missing file is not deleted, yet the node is still removed below.
            if (FileUtil.exist(file)) {
                FileUtil.del(file)
            }
            selectedIds.remove(node.id)
            items.remove(node)
        }
        touchRefreshTime()
    }
}
