/*
 * Stores one SessionInfo as JSON in the config repository under the name "Session" and reads it
 * back, with a single mutex serializing loads and saves. The expiration time is kept only in
 * memory: saveSession records it, and loadSession writes it over whatever the parsed JSON held.
 * The lastUpdate flow is bumped by each successful save and by refreshUpdateTime, so observers can
 * react to changes.
 */
package app.audio.service

import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.model.SessionInfo
import com.quavario.omegastudio.model.data.Config
import com.google.gson.Gson
import app.audio.util.LoggerAware
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SessionManager : LoggerAware {
    private val gson = Gson()
    private val mutex = Mutex()
    private val lastUpdateState = MutableStateFlow(0L)
    // Time of the last session change or refresh
    val lastUpdate: StateFlow<Long> = lastUpdateState
    /**
     * Set only by a successful saveSession; it stays 0 until the first save in this process.
     */
    private var expirationTime: Long = 0

    companion object {
        @Volatile
        private var instance: SessionManager? = null
        
        fun getInstance(): SessionManager {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside synchronized stops two threads from each creating one.
            return instance ?: synchronized(this) {
                instance ?: SessionManager().also { instance = it }
            }
        }
    }

    suspend fun loadSession(): SessionInfo {
        var sessionInfo = SessionInfo()
        mutex.withLock {
            try {
                val prv = MainApp.configRepository().getConfigByName("Session")
                // Empty stored data returns a default SessionInfo, whose expirationTime is not
                // overwritten.
                if (prv.data.isNotEmpty()) {
                    sessionInfo = gson.fromJson(prv.data, SessionInfo::class.java)
                    // Overrides the parsed value, so a loaded session always carries the in-memory
                    // expiration time.
                    sessionInfo.expirationTime = expirationTime
                }
            } catch (e: Exception) {
                // Any read or parse failure is logged and yields a default SessionInfo rather than
                // throwing.
                sessionInfo = SessionInfo()
                logger.error(e.message, e)
            }
        }
        return sessionInfo
    }

    suspend fun saveSession(sessionInfo: SessionInfo) {
        mutex.withLock {
            try {
                // Mutates the caller's object before serializing, so the stored JSON carries this
                // stamp.
                sessionInfo.dataVer = System.currentTimeMillis()
                val content = gson.toJson(sessionInfo)
                if (content.isNotEmpty()) {
                    val config = Config(name = "Session", data = content)
                    MainApp.configRepository().saveConfig(config)
                    // Runs only after saveConfig returns; if the save throws, expirationTime and
                    // lastUpdate keep their old values.
                    expirationTime = sessionInfo.expirationTime
                    lastUpdateState.value = System.currentTimeMillis()
                }
            } catch (e: Exception) {
                logger.error(e.message, e)
            }
        }
    }
    
    fun refreshUpdateTime() {
        // The value is set later on the main dispatcher, not before this call returns, and the
        // mutex is not taken.
        CoroutineScope(Dispatchers.Main).launch {
            lastUpdateState.value = System.currentTimeMillis()
        }
    }
}
