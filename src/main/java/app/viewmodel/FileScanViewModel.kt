/*
 * Lists the regular files directly under a root directory into an observable Compose list, one
 * node per file, with each node's id taken from an MD5 of the file's absolute path. rootPath
 * starts at the app's external files directory, or "/sdcard" when that is unavailable;
 * changeRootPath only updates it, so scanFiles must run afterwards to refill nodes.
 */
package app.viewmodel

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.audio.util.LoggerAware
import cn.hutool.core.io.FileUtil
import cn.hutool.crypto.SecureUtil
import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.model.LiveRepoNode
import java.io.File
import kotlinx.coroutines.launch

class FileScanViewModel : ViewModel(), LoggerAware {

    var rootPath: String =
        MainApp.getAppContext().getExternalFilesDir(null)?.absolutePath ?: "/sdcard"

    val nodes = mutableStateListOf<LiveRepoNode>()
    val refreshTick = mutableLongStateOf(0L)

    // 扫描根目录下的文件（深度 1）
    fun scanFiles() {
        viewModelScope.launch {
            // Clearing first means observers briefly see an empty list, then each file is added
            // one at a time.
            nodes.clear()
            val newNodes = mutableListOf<LiveRepoNode>()
            // Depth 1 with the isFile filter keeps only files sitting directly in rootPath;
            // subdirectories and their contents are left out.
            val files: MutableList<File> = FileUtil.loopFiles(File(rootPath), 1) { f -> f.isFile }
            files.forEach { f ->
                val filePath = FileUtil.getAbsolutePath(f)
                // The hash covers the path string, not the file contents, so a file that stays at
                // the same path keeps the same id, while a moved or renamed file gets a new one.
                val fileMd5 = SecureUtil.md5(filePath)
                val node =
                    LiveRepoNode(
                        id = fileMd5,
                        title = FileUtil.getName(filePath),
                        description = "文件大小: ${FileUtil.readableFileSize(f)}",
                        path = filePath,
                        thumbImagePath = filePath
                    )
                nodes.add(node)
            }
        }
    }

    fun changeRootPath(filePath: String) {
        // Does not rescan; nodes keeps the old entries until scanFiles is called again.
        rootPath = filePath
    }
}
