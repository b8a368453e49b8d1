/*
 * Checks that the settings route keeps the "相机输入" page out of the tree until the tab labelled
 * "photo_studio" is tapped.
 */
package app.ui.livesrc

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveSrcSettingRouteTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun tappingATabShowsItsPage() {
        compose.setContent { LiveSrcSettingRoute(onDismissRequest = {}) }
        // Checked first, so the later assertion shows that the tap brought the page in, not the
        // first composition.
        compose.onNodeWithText("相机输入").assertDoesNotExist()

        compose.onNodeWithText("photo_studio").performClick()
        compose.onNodeWithText("相机输入").assertIsDisplayed()
    }
}
