package app.ui.livesrc

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import app.audio.service.LiveMetaManager
import com.quavario.omegastudio.model.LiveMetaInfo
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The media library's selection icons, in list order. */
val libraryIcons = hasClickAction() and hasParent(hasScrollAction()) and hasAnyAncestor(isDialog())

fun file(dir: File, name: String, size: Int = 100) =
    File(dir, name).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size) { it.toByte() }) }

/** Runs the main looper and the composition until [done]: work that hops threads lands meanwhile. */
fun ComposeTestRule.await(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out; last toast: ${ShadowToast.getTextOfLatestToast()}" }
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        Thread.sleep(20)
    }
}

/** Like [await], but moves the main looper's clock 100 ms a round, for work that waits on time. */
fun ComposeTestRule.waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "never: $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitForIdle()
    }
}

/**
 * Runs [block] on the meta manager off the main thread while the main looper runs: a main-thread
 * runBlocking could wait on the manager's lock while it is handed to a main-thread coroutine.
 * Tests end with one such call, so no main-thread task (which Robolectric drops at a test's end)
 * is left holding the lock.
 */
fun <T> ComposeTestRule.withMeta(block: suspend LiveMetaManager.() -> T): T {
    val result = AtomicReference<Result<T>?>()
    CoroutineScope(Dispatchers.IO).launch { result.set(runCatching { LiveMetaManager.obtainManager().block() }) }
    await { result.get() != null }
    return result.get()!!.getOrThrow()
}

/** The live meta, which the manager edits in place, once its stored copy is loaded (read off the main thread). */
fun ComposeTestRule.loadedMeta(): LiveMetaInfo {
    await { LiveMetaManager.obtainManager().previewVersionFlow.value > 0 }
    return withMeta { snapshotMeta() }
}

/** Lets the page's reload, which may wait on the manager's save thread, land. */
fun ComposeTestRule.settle() = repeat(2) { waitForIdle(); Thread.sleep(100) }

/** Clicks the node showing [text] and lets the page settle. */
fun ComposeTestRule.click(text: String) {
    onNodeWithText(text).performClick()
    settle()
}

/** In the open media library of [count] items: selects those at [picks] and confirms. */
fun ComposeTestRule.pickFromLibrary(count: Int, picks: List<Int> = List(count) { it }) {
    await { onAllNodes(libraryIcons).fetchSemanticsNodes().size == count }
    picks.forEach { onAllNodes(libraryIcons)[it].performClick() }
    onNodeWithText("确定").performClick()
}

/** A page's first row of tiles: per media item its thumbnail, then its ×. */
fun ComposeTestRule.mediaRow() = onAllNodes(hasScrollAction()).onFirst().onChildren().filter(hasClickAction())

/** Opens the slider tile [title] and moves the slider to [value]. */
fun ComposeTestRule.slide(title: String, value: Float) {
    onNodeWithText(title).performClick()
    onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress) and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
}
