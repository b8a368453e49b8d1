/*
 * Exercises MainActivity under Robolectric through SystemHost, which plays the system's side: it
 * binds the service, grants permission requests and allows the overlay. The tests cover the launch
 * screen, the order of permission requests, the overlay settings intent, the screen a stored
 * session selects, and release by a destroyed or early-stopped activity. Sessions go through
 * SessionManager's singleton, so one can carry over between tests in a JVM, which several tests
 * guard against.
 */
package com.quavario.omegastudio

import android.Manifest
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import app.audio.service.SessionManager
import app.device.CloudManager
import app.device.UpdateChecker
import cloud.LicenceServer
import com.quavario.omegastudio.model.SessionInfo
import com.quavario.omegastudio.run.SystemHost
import com.quavario.omegastudio.run.screenTexts
import hub.UpdateHub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val packages = TemporaryFolder()
    private val system = SystemHost()

    /**
     * Launches resumed, answers every permission and overlay request, then lets background work
     * run.
     */
    private fun started(): MainActivity = system.launch().also { system.answerAll(); system.settle() }

    /**
     * Waits up to the settle limit for [shown]; the assertion repeats the check so that a timeout
     * fails with the screen's texts as its message.
     */
    private fun store(session: SessionInfo, shown: String) {
        runBlocking { SessionManager.getInstance().saveSession(session) }
        system.settle { screenTexts(system.controller.get()).contains(shown) }
        assertTrue(screenTexts(system.controller.get()).toString(), screenTexts(system.controller.get()).contains(shown))
    }

    @Test
    fun launchShowsTheLaunchScreen() {
        // The session store is held up, as on a slow disk, so a session that an earlier test left
        // in this JVM cannot replace the launch screen before it is read.
        val held = Collections.synchronizedList(mutableListOf<Runnable>())
        // Disk IO tasks are queued instead of run, so whatever the activity posts there during
        // launch stays pending.
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) { held.add(runnable) }
        })
        try {
            val activity = system.launch(resume = false)
            assertEquals(listOf("应用LOGO", "应用加载中，请稍候..."), screenTexts(activity))
        } finally {
            // The default executor comes back before the held tasks run, so they execute and later
            // tests see their effects.
            ArchTaskExecutor.getInstance().setDelegate(null)
            held.forEach { ArchTaskExecutor.getInstance().executeOnDiskIO(it) }
        }
    }

    @Test
    fun missingGroupsAreRequestedInOrderOneAtATime() {
        // A session left by an earlier test in this JVM is applied before the first resume.
        val activity = system.launch(resume = false)
        system.settle()
        system.resume()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), system.pendingRequest()!!.requestedPermissions.toList())
        assertTrue(screenTexts(activity).toString(), screenTexts(activity).contains("请允许通知权限以保证应用正常启动"))

        val asked = mutableListOf<Int>()
        // Each round grants the current group and resumes as the system dialog would, until
        // nothing more is asked.
        while (system.pendingRequest() != null) {
            asked.add(system.pendingRequest()!!.requestCode)
            system.grantAndResume()
        }
        assertEquals(listOf(1001, 1002, 3001, 3003), asked)
    }

    @Test
    fun allGrantedButTheOverlayOpensItsSettingsForThisPackage() {
        val activity = system.launch()
        while (system.pendingRequest() != null) system.grantAndResume()

        val opened = system.openedOverlaySettings()!!
        assertEquals("package:${activity.packageName}", opened.dataString)
    }

    @Test
    fun sessionWithoutEndpointShowsTheLicenceRegistration() {
        started()
        store(SessionInfo(), "绑定许可证")
    }

    @Test
    fun licenceExpiryDecidesBetweenHomeAndExpiredMessage() {
        started()
        // An expiry an hour ahead (3,600,000 ms) shows the menu, and one a millisecond past shows
        // the expired message naming L-5.
        store(SessionInfo(licenseNo = "L-5", endpointId = "ep-5", expirationTime = System.currentTimeMillis() + 3_600_000), "菜单")
        store(SessionInfo(licenseNo = "L-5", endpointId = "ep-5", expirationTime = System.currentTimeMillis() - 1), "当前许可证[L-5]已经过期")
    }

    @Test
    fun endpointWithoutExpiryGoesToTheCloudLoginUnlessTheHubOffersANewerVersion() {
        val hub = UpdateHub(packages.root).start()
        System.setProperty(UpdateChecker.HUB_URL_SETTING, hub.url)
        val licences = LicenceServer().apply { start() }
        System.setProperty(CloudManager.SERVER_URL_SETTING, licences.url)
        try {
            // With only 1.apk in the hub's folder no upgrade prompt may appear; after 2.apk is
            // written, storing the session again must bring it.
            File(packages.root, "1.apk").writeText("the app's own version")
            val activity = started()
            runBlocking { SessionManager.getInstance().saveSession(SessionInfo(licenseNo = "L-6", endpointId = "ep-6")) }
            // The licence server records request bodies, and one carrying "ep-6" shows the
            // activity reached the cloud login with that endpoint.
            system.settle { licences.received.any { it.contains("\"ep-6\"") } }
            assertTrue(licences.received.any { it.contains("\"ep-6\"") })
            assertFalse(screenTexts(activity).contains("进行当前应用版本升级"))

            File(packages.root, "2.apk").writeText("newer")
            store(SessionInfo(licenseNo = "L-6", endpointId = "ep-6"), "进行当前应用版本升级")
        } finally {
            hub.stop()
            licences.stop()
            System.clearProperty(UpdateChecker.HUB_URL_SETTING)
            System.clearProperty(CloudManager.SERVER_URL_SETTING)
        }
    }

    @Test
    fun aDestroyedActivityNoLongerAnswersSessionChangesAndAStopBeforeTheServiceConnectsUnbinds() {
        val old = started()
        system.controller.pause().stop().destroy()
        // appliedDataVer is read by reflection; if it is unchanged after a new session is saved,
        // the destroyed activity no longer applies session changes.
        val applied = MainActivity::class.java.getDeclaredField("appliedDataVer").apply { isAccessible = true }
        val before = applied.get(old)
        runBlocking { SessionManager.getInstance().saveSession(SessionInfo()) }
        system.settle()
        assertEquals(before, applied.get(old))

        val app = RuntimeEnvironment.getApplication()
        val unbound = shadowOf(app).unboundServiceConnections.size
        // Stopped straight after start with no looper run in between, the activity must add
        // exactly one unbound connection.
        val stopped = Robolectric.buildActivity(MainActivity::class.java).create().start().stop()
        assertEquals(unbound + 1, shadowOf(app).unboundServiceConnections.size)
        stopped.destroy()
        // Its cancelled session read ends on the main thread: it must not be left holding a lock.
        system.settle()
    }
}
