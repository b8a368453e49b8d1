/*
 * Checks how SessionManager stores sessions in the config table under the row named Session. A
 * saved SessionInfo reads back through loadSession and sits in the row as JSON. A row that cannot
 * be parsed as JSON makes loadSession return a default SessionInfo instead of failing.
 */
package app.audio.service

import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.model.SessionInfo
import com.quavario.omegastudio.model.data.AppDatabase
import com.quavario.omegastudio.model.data.Config
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {

    @Test
    fun savedSessionIsReadBackFromTheDatabase() = runBlocking {
        val sessions = SessionManager.getInstance()
        sessions.saveSession(SessionInfo(licenseNo = "LIC-1", endpointId = "ep-7", endpointKey = "k"))

        val loaded = sessions.loadSession()
        assertEquals("LIC-1", loaded.licenseNo)
        assertEquals("ep-7", loaded.endpointId)
        val row = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).configDao().getByName("Session")!!
        // The row is read straight through the DAO, so the assertion sees the stored JSON text and
        // not the manager's copy.
        assertTrue(row.data.contains("\"licenseNo\":\"LIC-1\""))
    }

    @Test
    fun storedRowThatIsNotJsonGivesAFreshSession() = runBlocking {
        MainApp.configRepository().saveConfig(Config(name = "Session", data = "not json {"))

        assertEquals(SessionInfo(), SessionManager.getInstance().loadSession())
    }
}
