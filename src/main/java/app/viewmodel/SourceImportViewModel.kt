/*
 * Imports media picked through content URIs into a per-type folder under the app's external files
 * directory, and lists what that folder holds. updateMediaType should be called first, because the
 * folder name, the labels and the listing filter all come from mediaType. importSrcUriList copies
 * the files on an IO coroutine and sends progress, mediaTypeState and events back on the main
 * dispatcher, then updates lastRefresh. loadLocalSrcFiles rebuilds items from the folder and marks
 * the entries that the live meta snapshot already references. removeSelected passes the items
 * whose ids are in selectedIds to UnusedMediaRemover.
 */
package app.viewmodel

import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.audio.service.LiveMetaManager
import app.audio.util.FileCounter
import app.audio.util.LoggerAware
import cn.hutool.core.date.DateTime
import cn.hutool.core.io.FileUtil
import cn.hutool.core.text.CharSequenceUtil
import cn.hutool.crypto.SecureUtil
import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.model.LiveRepoNode
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class SourceImportViewModel : ViewModel(), LoggerAware {

    /**
     * ImportMessage, the only event kind, carries the text emitted when a batch import ends or
     * throws.
     */
    sealed class UiEvent {
        data class ImportMessage(val message: String) : UiEvent()
    }

    /**
     * Built with no replay and no buffer, so an event emitted while nobody collects is lost, and
     * emit suspends until the current collectors have taken it.
     */
    internal val mutableEvents = MutableSharedFlow<UiEvent>()
    val events: SharedFlow<UiEvent> = mutableEvents.asSharedFlow()
    /**
     * Rebuilt by loadLocalSrcFiles. Each node's id is the MD5 hex of its absolute path, and
     * removeSelected matches that id against selectedIds.
     */
    val items = mutableStateListOf<LiveRepoNode>()
    val selectedIds = mutableStateListOf<String>()
    /**
     * Import phase, separate from mediaType: both import methods set it to 10 when a copy starts,
     * and importSrcUriList sets it to 20 when it finishes, whether it succeeded or failed.
     */
    val mediaTypeState = mutableIntStateOf(0)
    /**
     * Fraction copied, from 0 to 1, written only on the main dispatcher; progressText formats it.
     */
    internal val progress = mutableFloatStateOf(0f)
    val lastRefresh = mutableLongStateOf(0L)
    // 10=视频, 20=音频, 30=贴纸, 40=背景
    private var mediaType = 0


    /**
     * Subfolder name under getExternalFilesDir(null). Import and listing both use it, so renaming
     * a key would hide files already stored under the old name. Unknown codes map to "other".
     */
    internal fun mediaTypeKey():String{
        return when(mediaType) {
            40 -> "bg"
            30 -> "image"
            10 -> "video"
            20 -> "audio"
            else -> "other"
        }
    }

    /**
     * Base name for a copy whose document reports no display name, for example
     * 视频_<time>_<index>.<ext> for a video.
     */
    private fun mediaTypeLabel():String{
        return when(mediaType) {
            40 -> "背景"
            30 -> "贴纸"
            10 -> "视频"
            20 -> "音频"
            else -> "素材"
        }
    }

    /**
     * Picker title for each media type, with a generic fallback for unknown codes.
     */
    fun selectPrompt():String{
        return when(mediaType) {
            40 -> "选择背景素材"
            30 -> "选择贴纸素材"
            10 -> "选择视频素材"
            20 -> "选择音频素材"
            else -> "选择素材"
        }
    }

    /**
     * Returns early on Uri.EMPTY. Otherwise it resets progress and hands the URI and the allowed
     * extension list to CopyMaterialsTask on an IO coroutine.
     */
    fun importSrcUri(
        srcUri:Uri,
        allowFileExtList:List<String>
    ) {
        if (srcUri == Uri.EMPTY) {
            return
        }
        mediaTypeState.intValue=10
        progress.floatValue = 0f

        CoroutineScope(Dispatchers.IO).launch {
            CopyMaterialsTask(srcUri,this@SourceImportViewModel,allowFileExtList).run()
        }

    }

    /**
     * Copies every picked URI into the current type's folder and measures progress in bytes across
     * the whole batch, not per file.
     */
    fun importSrcUriList(
        srcUriList:List<Uri>
    ) {
        if (srcUriList.isEmpty()) {
            logger.info("importSrcFile导入素材文件列表为空")
            return
        }
        mediaTypeState.intValue=10
        progress.floatValue = 0f

        CoroutineScope(Dispatchers.IO).launch {
            try {

                //素材目录
                val srcFolder = File(MainApp.getAppContext().getExternalFilesDir(null),mediaTypeKey())
                // Creates the folder on the first import so the target files below can be opened.
                if (!FileUtil.isDirectory(srcFolder)) {
                    FileUtil.mkdir(srcFolder)
                }
                //异步复制
                var totalLength = 0L
                // Both counters are bytes. totalLength is summed before any copying so progress is
                // a share of the whole batch; allCopyLen grows as bytes are written or as existing
                // targets are skipped.
                var allCopyLen = 0L
                //最近进度更新时间戳
                var lastProgressTime = System.currentTimeMillis()
                //进度更新最少耗时
                var minUpdatePeriodTime = 100L
                //获取所有文件总大小
                for (oneOfUri in srcUriList) {
                    // A URI that DocumentFile cannot wrap is skipped here and again in the copy
                    // loop, so it adds nothing to either total.
                    val documentFile = DocumentFile.fromSingleUri(MainApp.getAppContext(),oneOfUri) ?: continue
                    totalLength+=documentFile.length()
                }
                for (oneOfUri in srcUriList) {
                    val documentFile = DocumentFile.fromSingleUri(MainApp.getAppContext(),oneOfUri) ?: continue
                    //文件名称
                    var mFileName = mediaTypeLabel()
                    //文件后缀
                    var mFileExt = ""
                    //文件名是否为空
                    val nameMissing = documentFile.name.isNullOrEmpty()
                    // With no display name, the extension comes from the MIME type through
                    // MimeTypeMap. If that lookup also fails, the extension stays empty and the
                    // name ends in a bare dot.
                    if (nameMissing) {
                        oneOfUri.let{
                            val mType = MainApp.getAppContext().contentResolver.getType(it)
                            val mFileExtNow = MimeTypeMap.getSingleton().getExtensionFromMimeType(mType)
                            if (!mFileExtNow.isNullOrEmpty()) {
                                mFileExt = mFileExtNow
                            }
                        }
                    } else {
                        // mainName drops the extension: "holiday clip.mp4" gives "holiday clip",
                        // and extName gives "mp4". Names longer than 20 characters keep only their
                        // first 20.
                        mFileName = FileUtil.mainName(documentFile.name)
                        //最多截取前20个字符
                        if (CharSequenceUtil.length(mFileName) > 20) {
                            mFileName = CharSequenceUtil.sub(mFileName,0,20)
                        }
                        mFileExt = FileUtil.extName(documentFile.name)
                    }
                    //时间格式化
                    val timeStr = DateTime.now().toString("yyyyMMddHHmmssSSS")
                    //最终文件名: the place in the batch keeps same-named or unnamed picks apart
                    val fileName = String.format("%s_%s_%d.%s",mFileName,timeStr,srcUriList.indexOf(oneOfUri),mFileExt)
                    // Example: a pick at index 2 named clip.mov becomes
                    // clip_<yyyyMMddHHmmssSSS>_2.mov inside srcFolder.
                    val mCopyFile = File(srcFolder,fileName)
                    logger.info("importSrcFile导入素材文件=[{}]到[{}]",oneOfUri,mCopyFile.absolutePath)
                    // An existing target is not overwritten. Its source size still counts toward
                    // allCopyLen so the batch can reach 1, and this progress update skips the 100
                    // ms throttle.
                    if (FileUtil.exist(mCopyFile)) {
                        allCopyLen += documentFile.length()
                        if (totalLength>0) {
                            val thisProgress = (allCopyLen.toFloat()/totalLength.toFloat())
                            withContext(Dispatchers.Main) {
                                progress.floatValue = thisProgress
                            }
                        }
                        logger.info("importSrcFile目标素材文件=[{}]已经存在",mCopyFile.absolutePath)
                        continue
                    }
                    //复制文件内容
                    val inputStream = MainApp.getAppContext().contentResolver.openInputStream(oneOfUri) ?: continue
                    // use closes both streams even when a read or write throws. The exception then
                    // reaches the outer catch and stops the rest of the batch.
                    inputStream.use {fis ->
                        //目标文件输出流
                        FileOutputStream(mCopyFile).use { fos ->
                            val bytesRead = ByteArray(8192)
                            var len : Int
                            // Copies in 8192-byte chunks until read returns -1 at the end of the
                            // stream.
                            while (fis.read(bytesRead).also { len = it } >= 0){
                                fos.write(bytesRead,0,len)
                                allCopyLen += len
                                // Progress is posted at most about once every 100 ms. For example,
                                // 3 MB written out of 12 MB gives 0.25, which progressText shows
                                // as 25.00%.
                                if (totalLength>0) {
                                    val thisProgress = (allCopyLen.toFloat()/totalLength.toFloat())
                                    //距上次更新超过最少耗时才更新进度条
                                    if ((System.currentTimeMillis()-lastProgressTime) > minUpdatePeriodTime) {
                                        lastProgressTime=System.currentTimeMillis()
                                        withContext(Dispatchers.Main) {
                                            progress.floatValue = thisProgress
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
                logger.info("importSrcFile完成复制文件数据[{}]/[{}]",FileUtil.readableFileSize(allCopyLen),FileUtil.readableFileSize(totalLength))
                // When the total is zero, because every URI was skipped or reported no size,
                // neither the final progress nor the completion message is sent.
                if (totalLength > 0) {
                    val thisProgress = (allCopyLen.toFloat()/totalLength.toFloat())
                    withContext(Dispatchers.Main) {
                        progress.floatValue = thisProgress
                    }
                    val showText = String.format("导入完成",mediaTypeKey())
                    withContext(Dispatchers.Main) {
                        mutableEvents.emit(UiEvent.ImportMessage(showText))
                    }
                }
            } catch (ex: Exception) {
                // Any exception ends the batch. Files already copied stay in the folder, and the
                // event carries the exception text or a fixed fallback.
                logger.error(ex.message,ex)
                withContext(Dispatchers.Main) {
                    mutableEvents.emit(UiEvent.ImportMessage(ex.message ?: "导入错误，未知原因"))
                }
            }
            // This runs after both success and failure: progressText goes back to "0%", the
            // progress dialog closes and the list reloads.
            withContext(Dispatchers.Main) {
                progress.floatValue = 0f
                mediaTypeState.intValue = 20
                touchRefreshTime()
            }
        }


    }

    /**加载虚拟素材文件摘要信息*/
    fun loadLocalSrcFiles() {
        // Clears items and selectedIds before scanning so no selection from the previous listing
        // survives. The body runs on viewModelScope's main dispatcher.
        viewModelScope.launch {
            items.clear()
            selectedIds.clear()
            val snapshotCfg = LiveMetaManager.obtainManager().snapshotMeta()
            val srcFolder = File(MainApp.getAppContext().getExternalFilesDir(null),mediaTypeKey())
            // A folder that had to be created here is empty, so the list stays empty.
            if (!FileUtil.isDirectory(srcFolder)) {
                FileUtil.mkdir(srcFolder)
                //返回
                return@launch
            }
            // loopFiles with depth 1 looks only at direct children. Audio entries are subfolders;
            // the other types are files filtered by name suffix.
            when (mediaType) {
                10 -> FileUtil.loopFiles(srcFolder, 1, this@SourceImportViewModel::isVideoFile).toMutableList()
                20 -> FileUtil.loopFiles(srcFolder, 1, this@SourceImportViewModel::isDirectoryFile).toMutableList()
                30 -> FileUtil.loopFiles(srcFolder, 1, this@SourceImportViewModel::isImageFile).toMutableList()
                40 -> FileUtil.loopFiles(srcFolder, 1, this@SourceImportViewModel::isImageFileAlt).toMutableList()
                else -> mutableListOf()
            }.forEach {
                val path = FileUtil.getAbsolutePath(it)
                when (mediaType) {
                    10 -> {
                        // A file is in use when the snapshot's bg, video or image list holds its
                        // exact absolute path. In that case the last LiveRepoNode argument is 40
                        // instead of 10.
                        val alreadyUse = snapshotCfg.srcBgMeta.mediaList.any { it.filePath==path }
                                || snapshotCfg.srcVideoMeta.mediaList.any { it.filePath == path }
                                || snapshotCfg.srcImageMeta.mediaList.any{ it.filePath == path }
                        val mediaItem =
                            LiveRepoNode(SecureUtil.md5(path), FileUtil.getName(path), String.format("大小: %s",FileUtil.readableFileSize(it)), path, path, if (alreadyUse) 40 else 10)
                        items.add(mediaItem)
                    }
                    // Sticker and background entries are built exactly like video entries.
                    30, 40 -> {
                        val alreadyUse = snapshotCfg.srcBgMeta.mediaList.any { it.filePath==path }
                                || snapshotCfg.srcVideoMeta.mediaList.any { it.filePath == path }
                                || snapshotCfg.srcImageMeta.mediaList.any{ it.filePath == path }
                        val mediaItem =
                            LiveRepoNode(SecureUtil.md5(path), FileUtil.getName(path), String.format("大小: %s",FileUtil.readableFileSize(it)), path, path, if (alreadyUse) 40 else 10)
                        items.add(mediaItem)
                    }
                    20 -> {
                        val alreadyUse = snapshotCfg.srcAudioMeta.mediaList.any{ it.filePath == path }
                        // Audio entries are folders. The detail text is a count from FileCounter,
                        // the fifth argument is empty, and only the audio list decides whether the
                        // folder is in use.
                        val mediaItem = LiveRepoNode(SecureUtil.md5(path), FileUtil.getName(path), String.format("音频数: %d",FileCounter.countFiles(it)), path, "", if (alreadyUse) 40 else 10)
                        items.add(mediaItem)
                    }

                }
            }

        }
    }

    private fun isVideoFile(
        f:File
    ): Boolean {

        // The suffix checks are case-sensitive, so a file named CLIP.MP4 is not listed.
        return f.isFile && (f.name.endsWith(".mp4") || f.name.endsWith(".mov") || f.name.endsWith(".ts"))

    }

    private fun isDirectoryFile(
        f:File
    ): Boolean {
        // Any direct subfolder qualifies; its contents are not checked.
        return f.isDirectory
    }

    private fun isImageFile(
        f:File
    ): Boolean {
        // Also case-sensitive, so names ending in .JPG or .webp are left out.
        return f.isFile && (
                f.name.endsWith(".jpg")
                        || f.name.endsWith(".png")
                        || f.name.endsWith(".gif")
                        || f.name.endsWith(".jpeg"))
    }

    private fun isImageFileAlt(
       f: File
    ): Boolean {
        return f.isFile && (f.name.endsWith(".jpg") || f.name.endsWith(".png") || f.name.endsWith(".gif") || f.name.endsWith(".jpeg"))
    }

    internal fun touchRefreshTime() {
        lastRefresh.longValue = System.currentTimeMillis()
    }

    /**
     * Two decimals once progress is above 0, for example 0.4567 gives "45.67%". Zero or less gives
     * "0%".
     */
    val progressText: String
        get() = if (progress.floatValue > 0) String.format("%.2f%%",progress.floatValue*100) else "0%"

    fun removeSelected(
    ) {
        // Matching is by id, so a selected id with no item is ignored, and nothing is launched
        // when no selected item is found.
        val removeItems= items.filter { selectedIds.contains(it.id) }
        if (removeItems.isEmpty()) {
            return
        }
        viewModelScope.launch {
            UnusedMediaRemover(removeItems,this@SourceImportViewModel).remove()
        }
    }

    /**
     * Only stores the code; the list is not reloaded here, so loadLocalSrcFiles has to run again
     * to show the new type's files.
     */
    fun updateMediaType(mediaType: Int) {
        this.mediaType = mediaType
    }

}
