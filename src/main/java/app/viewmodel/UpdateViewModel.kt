/*
 * Downloads an application update package to app-specific external storage and then hands it to
 * the system package installer. downloadUpdate runs on the IO dispatcher, deletes any earlier file
 * with the same version name and calls the blocking downloadFile. It treats the file's existence
 * afterwards as success. downloadFile streams the body to disk, writes progress into statusText
 * and deletes the file when fewer bytes arrive than the declared length. statusText is the message
 * shown to the user throughout.
 */
package app.viewmodel

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.audio.util.LoggerAware
import cn.hutool.core.io.FileUtil
import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.model.api.hub.AppVersionData
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

class UpdateViewModel : ViewModel(), LoggerAware {
    val statusText = mutableStateOf("当前应用需要升级版本后才能继续使用")
    private val downloading = mutableStateOf(false)

    /**
     * This blocks, so it must run off the main thread, as downloadUpdate does. Errors are logged,
     * not thrown, so callers detect failure by whether the file exists.
     */
    fun downloadFile(url: String, path: String) {
        downloading.value = true
        try {
            // Reads and writes may take up to an hour, which allows slow large downloads; only
            // connecting is limited to 10 seconds.
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(3600, TimeUnit.SECONDS)
                .readTimeout(3600, TimeUnit.SECONDS)
                .build()
            val request: Request = Request.Builder().url(url).build()
            val response: okhttp3.Response = client.newCall(request).execute()
            // A non-success status returns without creating the file, which downloadUpdate treats
            // as failure.
            if (!response.isSuccessful) {
                response.close()
                return
            }
            val body: ResponseBody? = response.body
            if (body != null) {
                var latestReportAt = 0L
                // This is -1 when the server declares no length; see the completeness check below.
                val contentLength = body.contentLength()
                val inputStream = body.byteStream()
                val outputFile = File(path)
                var complete = false
                val outputStream: OutputStream = FileOutputStream(outputFile)
                try {
                    var bytesRead: Int
                    var totalBytesRead: Long = 0
                    val buffer = ByteArray(8192)
                    var percent = 0F
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                        totalBytesRead += bytesRead
                        // For example, 4,194,304 of 8,388,608 bytes gives 0.5, shown as 50.0%.
                        percent = totalBytesRead.toFloat() / contentLength
                        //进度回调大约每 500毫秒回调一次
                        if (System.currentTimeMillis() - latestReportAt > 500) {
                            statusText.value = "应用安装包下载进度 ${String.format("%.1f", percent * 100)}%"
                            latestReportAt = System.currentTimeMillis()
                        }
                    }
                    // This last write makes the shown figure match the final chunk even if the
                    // throttle skipped it.
                    statusText.value =
                        "应用安装包下载进度 ${String.format("%.1f", percent * 100)}%"
                    outputStream.flush()
                    // The download is complete when all declared bytes arrived, or when no length
                    // was declared, since then there is nothing to compare.
                    complete = contentLength < 0 || totalBytesRead == contentLength
                } finally {
                    outputStream.close()
                    inputStream.close()
                    // Truncated files, including those cut short by a read exception, are removed
                    // so that downloadUpdate sees no file.
                    if (!complete) {
                        outputFile.delete()
                    }
                }
            }
        } catch (e: Exception) {
            logger.error(e.message, e)
        } finally {
            //完成
            downloading.value = false
        }
    }


    private fun startInstall(context: Context, file: File) {
        // The authority is the package name plus a suffix and must match a FileProvider declared
        // in the manifest, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".ofileprovider", file)
        val installIntent = Intent(Intent.ACTION_VIEW)
        installIntent.setDataAndType(uri, "application/vnd.android.package-archive")
        // This flag is required because context is the application context, not an Activity.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // This lets the installer read the content URI.
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(installIntent)
    }

    fun downloadUpdate(info: AppVersionData) {
            viewModelScope.launch(Dispatchers.IO) {
                val context = MainApp.getAppContext()
                val packageUrl = info.packageUrl
                // The file is named by version number, so a verNumber of 120 yields 120.apk.
                val fileName = "${info.verNumber}.apk"
                val target = File(context.getExternalFilesDir(null), fileName)
                // Removing a leftover from an earlier attempt ensures that a file present after
                // downloadFile comes from this download.
                if (FileUtil.exist(target)) {
                    FileUtil.del(target)
                }
                logger.info("下载最新应用包=[{}]到[{}]", packageUrl, target.absolutePath)
                downloadFile(packageUrl, target.absolutePath)
                if (!FileUtil.exist(target)) {
                    statusText.value = "应用安装包下载失败,请稍候重试"
                    return@launch
                }
                statusText.value = "应用安装包下载成功,请按照系统提示安装"
                //成功下载,安装APK
                startInstall(context, target)
            }
        }
}
