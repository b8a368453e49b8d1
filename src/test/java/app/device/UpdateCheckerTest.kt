/*
 * Points UpdateChecker at an UpdateHub that serves from a folder that does not exist, using the
 * HUB_URL_SETTING property. It expects an empty AppVersionData both while the hub answers and
 * after it stops. The finally block clears the property even when an assertion fails.
 */
package app.device

import com.quavario.omegastudio.model.api.hub.AppVersionData
import hub.UpdateHub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    @get:Rule val packages = TemporaryFolder()

    @Test
    fun hubAnsweringAnErrorOrDownGivesNoVersion() = runBlocking {
        val hub = UpdateHub(File(packages.root, "missing")).start()
        System.setProperty(UpdateChecker.HUB_URL_SETTING, hub.url)
        try {
            assertEquals(AppVersionData(), UpdateChecker.getInstance().fetchLatestVersion())
            hub.stop()
            assertEquals(AppVersionData(), UpdateChecker.getInstance().fetchLatestVersion())
        } finally {
            System.clearProperty(UpdateChecker.HUB_URL_SETTING)
        }
    }
}
