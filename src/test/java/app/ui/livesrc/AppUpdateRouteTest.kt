/*
 * Exercises the update screen against a local UpdateHub that serves package files out of a
 * temporary folder. The hub's URL is handed over through a system property. One test lets the
 * checker find the newest package and lets the screen download it, then checks the stored bytes
 * and the install intent. The other test removes the package after the check, so the download
 * fails. Setup starts the hub before any check runs, and teardown clears the property again.
 */
package app.ui.livesrc

import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import app.device.UpdateChecker
import com.quavario.omegastudio.MainApp
import hub.UpdateHub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppUpdateRouteTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val packages = TemporaryFolder()
    private lateinit var hub: UpdateHub

    @Before
    fun startHub() {
        hub = UpdateHub(packages.root).start()
        System.setProperty(UpdateChecker.HUB_URL_SETTING, hub.url)
    }

    @After
    fun stopHub() {
        hub.stop()
        System.clearProperty(UpdateChecker.HUB_URL_SETTING)
    }

    /**
     * Waits up to 20 seconds until at least one node shows exactly this text.
     */
    private fun showUntil(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun newerVersionIsDownloadedAndItsInstallStarted() {
        // 300,000 bytes cycling through the values 0 to 250, so a truncated or shifted copy would
        // not compare equal.
        val newest = ByteArray(300_000) { (it % 251).toByte() }
        // An older 3.apk also sits on the hub, yet the download and intent checks below expect
        // 7.apk.
        File(packages.root, "3.apk").writeText("older")
        File(packages.root, "7.apk").writeBytes(newest)
        val latest = runBlocking { UpdateChecker.getInstance().fetchLatestVersion() }
        assertTrue(latest.verNumber > MainApp.getSettings().versionNumber)

        compose.setContent { AppUpdateRoute(latest) }
        showUntil("应用安装包下载成功,请按照系统提示安装")

        val app = MainApp.getAppContext()
        assertArrayEquals(newest, File(app.getExternalFilesDir(null), "7.apk").readBytes())
        var started: Intent? = null
        // Polls for up to 5 seconds. nextStartedActivity removes each intent it returns, so the
        // first one found is kept in started.
        compose.waitUntil(5_000) { started = shadowOf(MainApp.instance).nextStartedActivity; started != null }
        val install = started!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The package is offered as a content URI from the app's file provider, not as a file
        // path.
        assertEquals("content://com.quavario.omegastudio.ofileprovider/external_files/7.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun packageGoneFromTheHubFailsAndLeavesNoFile() {
        File(packages.root, "9.apk").writeText("package")
        val latest = runBlocking { UpdateChecker.getInstance().fetchLatestVersion() }
        // Deleting the file after the check leaves the screen holding version info for a package
        // the hub no longer has.
        File(packages.root, "9.apk").delete()
        val target = File(MainApp.getAppContext().getExternalFilesDir(null), "9.apk")
        // A leftover file at the download target must also be gone after the failed download.
        target.writeText("part of an earlier download")

        compose.setContent { AppUpdateRoute(latest) }
        showUntil("应用安装包下载失败,请稍候重试")

        assertFalse(target.exists())
    }
}
