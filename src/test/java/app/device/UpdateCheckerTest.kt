package app.device

import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.model.api.hub.AppVersionData
import hub.UpdateHub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    @get:Rule val packages = TemporaryFolder()
    private val hubs = mutableListOf<UpdateHub>()

    private fun pointAtHub(folder: File): UpdateHub = UpdateHub(folder).start().also {
        hubs.add(it)
        System.setProperty(UpdateChecker.HUB_URL_SETTING, it.url)
    }

    @After
    fun stopHubs() {
        hubs.forEach { it.stop() }
        System.clearProperty(UpdateChecker.HUB_URL_SETTING)
    }

    @Test
    fun hubOfferingTheAppsOwnVersionGivesNoUpdate() = runBlocking {
        File(packages.root, "0.apk").writeText("older")
        File(packages.root, "1.apk").writeText("same")
        pointAtHub(packages.root)

        val latest = UpdateChecker.getInstance().fetchLatestVersion()

        assertEquals(1L, latest.verNumber)
        assertFalse(latest.verNumber > MainApp.getSettings().versionNumber)
    }

    @Test
    fun hubDownOrAnsweringAnErrorGivesNoVersion() = runBlocking {
        pointAtHub(File(packages.root, "missing"))
        assertEquals(AppVersionData(), UpdateChecker.getInstance().fetchLatestVersion())

        pointAtHub(packages.root).stop()
        assertEquals(AppVersionData(), UpdateChecker.getInstance().fetchLatestVersion())
    }
}
