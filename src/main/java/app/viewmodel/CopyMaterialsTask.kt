/*
 * Copies the files whose extensions are in a given list from a user-picked document tree into a
 * folder under the app's external files directory, nested as media type key, then source folder
 * name. run checks the tree, creates the folders, sums the sizes of matching direct children, then
 * copies each file while reporting a 0 to 1 progress fraction. View model callbacks run on the
 * Main dispatcher; logging does not.
 */
package app.viewmodel

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import cn.hutool.core.io.FileUtil
import com.quavario.omegastudio.MainApp
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CopyMaterialsTask(
    private val uri: Uri,
    private val vm: SourceImportViewModel,
    private val extensions: List<String>,
) {
    /**
     * resetImportState is reached when the try block finishes or an exception is caught; the early
     * returns leave run without calling it.
     */
    suspend fun run() {
        try {
            val context = MainApp.getAppContext()
            val documentFile = DocumentFile.fromTreeUri(context, uri)
            val dirName = documentFile?.name
            // The tree's name becomes the target folder name, so a missing name is treated like an
            // unopenable tree.
            if (documentFile == null || dirName.isNullOrEmpty()) {
                withContext(Dispatchers.Main) { vm.reportOpenDirFailure() }
                return
            }
            if (!documentFile.isDirectory) {
                withContext(Dispatchers.Main) { vm.reportInvalidDirectory() }
                return
            }
            val externalRoot = context.getExternalFilesDir(null)
            val mediaType = vm.mediaTypeKey()
            val parentDir = File(externalRoot, mediaType)
            if (!FileUtil.isDirectory(parentDir)) {
                FileUtil.mkdir(parentDir)
            }
            val targetDir = File(parentDir, dirName)
            if (!FileUtil.isDirectory(targetDir)) {
                FileUtil.mkdir(targetDir)
            }
            // Checked again after mkdir so copying only starts once the folder exists.
            if (!FileUtil.isDirectory(targetDir)) {
                withContext(Dispatchers.Main) { vm.reportCreateDirFailure() }
                return
            }
            vm.logger.info("创建素材目录=[{}]成功", targetDir.absolutePath)
            val matchedFiles = mutableListOf<DocumentFile>()
            var totalBytes = 0L
            // Only direct children are scanned; subfolders and unnamed entries are skipped.
            for (child in documentFile.listFiles()) {
                if (!child.isFile) {
                    continue
                }
                val fileName = child.name
                if (fileName.isNullOrEmpty()) {
                    continue
                }
                // Lowercased with Locale.ROOT, so entries in extensions only match when written in
                // lowercase.
                val extension = FileUtil.extName(fileName).lowercase(Locale.ROOT)
                if (extensions.contains(extension)) {
                    matchedFiles.add(child)
                    totalBytes += child.length()
                }
            }
            if (matchedFiles.isEmpty()) {
                withContext(Dispatchers.Main) { vm.reportInvalidAudioFolder() }
                return
            }
            var copiedBytes = 0L
            for (sourceFile in matchedFiles) {
                if (totalBytes > 0) {
                    // Progress is reported before each file: for files of 100, 300 and 600 bytes,
                    // the third starts at 400/1000 = 0.4. The totalBytes check avoids dividing by
                    // zero.
                    val progress = copiedBytes.toFloat() / totalBytes.toFloat()
                    withContext(Dispatchers.Main) { vm.setProgressValue(progress) }
                }
                // The name is non-null because unnamed children were filtered out during the scan.
                val outputFile = File(targetDir, sourceFile.name!!)
                // Files already present in the target directory are skipped but still count towards progress
                if (FileUtil.exist(outputFile)) {
                    copiedBytes += sourceFile.length()
                    continue
                }
                // A null stream copies nothing, but the file's length is still added to
                // copiedBytes below.
                val inputStream = MainApp.getAppContext().contentResolver.openInputStream(sourceFile.uri)
                inputStream?.use { stream ->
                    FileOutputStream(outputFile).use { output ->
                        stream.copyTo(output)
                    }
                }
                copiedBytes += sourceFile.length()
            }
            if (totalBytes > 0) {
                val progress = copiedBytes.toFloat() / totalBytes.toFloat()
                withContext(Dispatchers.Main) { vm.setProgressValue(progress) }
            }
            // Success is only reported when the matched files hold at least one byte in total.
            if (totalBytes > 0) {
                withContext(Dispatchers.Main) { vm.reportImportSuccess() }
            }
        } catch (throwable: Exception) {
            vm.logger.error(throwable.message, throwable)
            withContext(Dispatchers.Main) { vm.reportImportError(throwable) }
        }
        withContext(Dispatchers.Main) { vm.resetImportState() }
    }
}
