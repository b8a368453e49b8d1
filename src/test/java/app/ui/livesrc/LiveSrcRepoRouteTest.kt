/*
 * Runs the media library screen inside a real activity, so the system document picker can be
 * answered with crafted result intents backed by the PickedDocuments provider. The tests cover
 * importing picked images, including two with the same name, and importing only the audio files of
 * a picked folder while refusing a folder without any. Another test removes selected items while
 * one of them is still referenced by the background meta. Imported files are copied under the
 * app's external files directory, and the assertions list those subfolders directly.
 */
package app.ui.livesrc

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.model.LiveSrcImageNode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveSrcRepoRouteTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * A getter, so each use fetches the directory again. The !! fails the test if no external
     * files directory is available.
     */
    private val files get() = MainApp.getAppContext().getExternalFilesDir(null)!!

    @After
    fun settle() = compose.withMeta { }

    @Before
    fun registerPicker() {
        // Registers the provider under its authority so that the document and tree URIs built in
        // the tests resolve.
        Robolectric.setupContentProvider(PickedDocuments::class.java, PickedDocuments.AUTHORITY)
    }

    /** Taps import and answers the system picker as the user would. */
    private fun importPicked(result: Intent) {
        compose.onNodeWithText("导入").performClick()
        // The tap must have started an activity for result. Its request intent is answered with
        // RESULT_OK and the crafted data.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, result)
    }

    private fun awaitToast(text: String) = compose.await { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun importsPickedImagesAndReturnsTheSelectedPaths() {
        val picks = File(MainApp.getAppContext().cacheDir, "picks")
        // The sizes 3000, 2000 and 1000 bytes differ, so the copies can be matched by length
        // alone. c lies in a subfolder and has the same name as a.
        val a = file(picks, "sunset.png", 3000)
        val b = file(picks, "forest.jpg", 2000)
        val c = file(File(picks, "more"), "sunset.png", 1000)
        var returned: List<String>? = null
        compose.setContent { LiveSrcRepoRoute(30, true) { _, paths -> returned = paths } }

        importPicked(Intent().apply {
            // The first document is the clip's initial item and the other two are added, giving
            // three picks in one result.
            clipData = ClipData.newRawUri("", PickedDocuments.document(a)).apply {
                addItem(ClipData.Item(PickedDocuments.document(b)))
                addItem(ClipData.Item(PickedDocuments.document(c)))
            }
        })
        awaitToast("导入完成")
        compose.await { compose.onAllNodes(libraryIcons).fetchSemanticsNodes().size == 3 }

        // Two picks with the same name are both kept.
        val copied = File(files, "image").listFiles()!!.sortedBy { it.length() }
        // Copy names start with the source's base name before an underscore. Sorted by size, that
        // gives the 1000-byte sunset, then forest, then the 3000-byte sunset.
        assertEquals(listOf("sunset", "forest", "sunset"), copied.map { it.name.substringBefore('_') })
        assertEquals(listOf(1000L, 2000L, 3000L), copied.map { it.length() })
        // The progress text must be gone once the completion toast has shown.
        compose.onNodeWithText("正在导入素材,请稍候...").assertDoesNotExist()
        compose.onNodeWithText(copied[0].name).assertExists()

        compose.onAllNodes(libraryIcons)[0].performClick()
        compose.onAllNodes(libraryIcons)[1].performClick()
        compose.onAllNodes(libraryIcons)[2].performClick()
        compose.onNodeWithText("确定").performClick()
        // Only the set of returned paths is compared, not their order.
        assertEquals(copied.map { it.absolutePath }.toSet(), returned!!.toSet())
    }

    @Test
    fun importsTheAudioFilesOfAFolderAndRefusesAFolderWithout() {
        val picks = File(MainApp.getAppContext().cacheDir, "picks")
        // The album folder holds three audio files and one text file. The docs folder holds only
        // text.
        listOf("a.mp3", "b.aac", "c.wav", "notes.txt").forEach { file(File(picks, "album"), it) }
        file(File(picks, "docs"), "readme.txt")
        compose.setContent { LiveSrcRepoRoute(20, false) { _, _ -> } }

        importPicked(Intent().setData(PickedDocuments.tree(File(picks, "album"))))
        awaitToast("素材导入完成!")
        // Only the mp3, aac and wav files land in audio/album, and notes.txt is left out.
        assertEquals(setOf("a.mp3", "b.aac", "c.wav"), File(files, "audio/album").list()!!.toSet())
        compose.await { compose.onAllNodes(androidx.compose.ui.test.hasText("音频数: 3")).fetchSemanticsNodes().isNotEmpty() }

        importPicked(Intent().setData(PickedDocuments.tree(File(picks, "docs"))))
        awaitToast("请选择一个有效的音频文件夹!")
        // The refused folder still gets an audio/docs directory, but it must be empty. If the
        // directory did not exist, list() would return null and the !! would fail.
        assertTrue(File(files, "audio/docs").list()!!.isEmpty())
    }

    @Test
    fun removesAnUnusedItemAndKeepsOneInUse() {
        val used = file(File(files, "bg"), "used.png")
        val unused = file(File(files, "bg"), "unused.png")
        compose.setContent { LiveSrcRepoRoute(40, true) { _, _ -> } }
        compose.await { compose.onAllNodes(libraryIcons).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(libraryIcons)[0].performClick()
        compose.onAllNodes(libraryIcons)[1].performClick()
        // Referencing the used file from the background meta, after both items are selected, makes
        // removal refuse that file.
        compose.withMeta { addBgMedia(LiveSrcImageNode(id = "repo-test", filePath = used.absolutePath)) }
        // finally drops the reference even when an assertion fails, because the meta outlives this
        // test.
        try {
            compose.onNodeWithText("移除").performClick()
            awaitToast("背景素材[used]正在使用,请先移除引用!")
            // The unused file is deleted asynchronously, so its absence is polled.
            compose.await { !unused.exists() }
            assertTrue(used.exists())
        } finally {
            compose.withMeta { removeBgMedia("repo-test") }
        }
    }
}
