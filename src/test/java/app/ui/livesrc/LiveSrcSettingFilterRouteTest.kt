package app.ui.livesrc

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import app.audio.service.LiveMetaManager
import com.quavario.omegastudio.model.LiveSrcFilterInfo
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class LiveSrcSettingFilterRouteTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var filter: LiveSrcFilterInfo

    private fun awaitFilter(check: (LiveSrcFilterInfo) -> Boolean) = compose.await { check(filter) }

    /** Lets the page's reload, which may wait on the manager's save thread, land. */
    private fun settle() = repeat(2) { compose.waitForIdle(); Thread.sleep(100) }

    private fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        settle()
    }

    @Test
    fun tickedAlgorithmsAndEffectsGoToTheListsTheRendererReads() {
        compose.setContent { LiveSrcSettingFilterRoute() }
        // The manager hands its lock to coroutines that resume on the main thread, so the test
        // reads the live meta that the manager edits in place, fetched off the main thread.
        val meta = GlobalScope.async { LiveMetaManager.obtainManager().snapshotMeta() }
        compose.await { LiveMetaManager.obtainManager().previewVersionFlow.value > 0 && meta.isCompleted }
        filter = meta.getCompleted().srcFilterMeta

        click("周期缩放")
        awaitFilter { "breathe" in it.interfereList && "breathe" !in it.effectList }
        // Ticked: its name stands over its slider as well as on its button.
        compose.await { compose.onAllNodesWithText("周期缩放").fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(70f) }
        settle()
        awaitFilter { it.interfereAmplitude == 70 }

        click("特效去重")
        click("龙卷风")
        awaitFilter { "tornado" in it.effectList && "tornado" !in it.interfereList }
        compose.await { compose.onAllNodesWithText("龙卷风作用中").fetchSemanticsNodes().size == 1 }
    }
}
