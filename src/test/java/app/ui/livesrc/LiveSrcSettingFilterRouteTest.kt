/*
 * Ticks one interference algorithm and one effect on the filter settings screen. Each must land in
 * its own list in the stored filter info and not in the other list. The first slider's value must
 * reach the interference amplitude.
 */
package app.ui.livesrc

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import com.quavario.omegastudio.model.LiveSrcFilterInfo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveSrcSettingFilterRouteTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var filter: LiveSrcFilterInfo

    private fun awaitFilter(check: (LiveSrcFilterInfo) -> Boolean) = compose.await { check(filter) }

    @Test
    fun tickedAlgorithmsAndEffectsGoToTheListsTheRendererReads() {
        compose.setContent { LiveSrcSettingFilterRoute() }
        // Taken after composing. Every awaitFilter poll reads this object.
        filter = compose.loadedMeta().srcFilterMeta

        compose.click("周期缩放")
        awaitFilter { "breathe" in it.interfereList && "breathe" !in it.effectList }
        // Ticked: its name stands over its slider as well as on its button.
        compose.await { compose.onAllNodesWithText("周期缩放").fetchSemanticsNodes().size == 2 }
        // The first progress node is taken as the slider shown for the ticked algorithm.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(70f) }
        compose.settle()
        awaitFilter { it.interfereAmplitude == 70 }

        // Opens the effect section before ticking an effect. Its active label must then appear
        // exactly once.
        compose.click("特效去重")
        compose.click("龙卷风")
        awaitFilter { "tornado" in it.effectList && "tornado" !in it.interfereList }
        compose.await { compose.onAllNodesWithText("龙卷风作用中").fetchSemanticsNodes().size == 1 }
    }
}
