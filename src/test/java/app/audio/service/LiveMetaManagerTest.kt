/*
 * Checks that a LiveMetaManager built right after a LiveMeta settings row is saved keeps the
 * stored dstFps of 25 when a setter runs at once. setDstSize(720, 1280) must add its sizes to the
 * stored settings, not to defaults.
 */
package app.audio.service

import com.google.gson.Gson
import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.model.LiveMetaInfo
import com.quavario.omegastudio.model.data.Config
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveMetaManagerTest {

    @Test
    fun aSetterCalledAsSoonAsTheManagerIsMadeEditsTheStoredSettings() = runBlocking {
        MainApp.configRepository().saveConfig(Config(name = "LiveMeta", data = Gson().toJson(LiveMetaInfo(dstFps = 25f))))

        val manager = LiveMetaManager()
        manager.setDstSize(720, 1280)

        val meta = manager.snapshotMeta()
        assertEquals(listOf(25f, 720f, 1280f), listOf(meta.dstFps, meta.dstWidth.toFloat(), meta.dstHeight.toFloat()))
    }
}
