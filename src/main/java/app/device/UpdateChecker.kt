package app.device

import app.audio.util.LoggerAware
import com.google.gson.Gson
import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.model.api.hub.AppVersionData
import com.quavario.omegastudio.model.api.hub.AppVersionResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/** Asks the update hub for the newest version of this app. */
class UpdateChecker : LoggerAware {

    companion object {
        /** Setting (system property) naming the update hub's address, read at each check. */
        const val HUB_URL_SETTING = "omegastudio.hub.url"
        private const val DEFAULT_HUB_URL = "https://relay.example/hub/app/versions"

        @Volatile private var instance: UpdateChecker? = null

        fun getInstance(): UpdateChecker {
            return instance ?: synchronized(this) {
                instance ?: UpdateChecker().also { instance = it }
            }
        }
    }

    private val gson = Gson()
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** The hub's newest version; any failure gives AppVersionData(), whose verNumber 0 means no update. */
    suspend fun fetchLatestVersion(): AppVersionData = withContext(Dispatchers.IO) {
        try {
            val url = System.getProperty(HUB_URL_SETTING, DEFAULT_HUB_URL).toHttpUrl().newBuilder()
                .addQueryParameter("appCode", MainApp.getAppContext().packageName)
                .build()
            httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body?.string()
                if (!response.isSuccessful || body.isNullOrEmpty()) {
                    logger.warn("update hub answered [{}]", response.code)
                    return@withContext AppVersionData()
                }
                val answer = gson.fromJson(body, AppVersionResponse::class.java)
                // Gson leaves a missing errorCode null: only a non-empty one is an error.
                if (!answer.errorCode.isNullOrEmpty()) {
                    logger.warn("update hub error [{}] [{}]", answer.errorCode, answer.errorMessage)
                    return@withContext AppVersionData()
                }
                answer.data?.maxByOrNull { it.verNumber } ?: AppVersionData()
            }
        } catch (e: Exception) {
            logger.error(e.message, e)
            AppVersionData()
        }
    }
}
