/*
 * Keeps one in-memory LiveMetaInfo with output size and rate, per-source bounds, media lists,
 * playback, device and filter settings. It loads this from a JSON config record when the singleton
 * is built, and a background loop saves it back once a second whenever its render version is newer
 * than the stored one. Every setter runs the same cycle under updateLock: snapshotMeta hands out
 * the live object, the setter edits it, and commitMeta stamps the versions with the clock and
 * publishes them. Observers learn of changes through previewVersionFlow.
 */
package app.audio.service

import app.audio.util.LoggerAware
import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.model.LiveMetaInfo
import com.quavario.omegastudio.model.LiveSrcAudioFolderNode
import com.quavario.omegastudio.model.LiveSrcAudioInfo
import com.quavario.omegastudio.model.LiveSrcBgInfo
import com.quavario.omegastudio.model.LiveSrcDeviceInfo
import com.quavario.omegastudio.model.LiveSrcImageInfo
import com.quavario.omegastudio.model.LiveSrcImageNode
import com.quavario.omegastudio.model.LiveSrcVideoInfo
import com.quavario.omegastudio.model.LiveSrcVideoNode
import com.quavario.omegastudio.model.data.Config
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LiveMetaManager: LoggerAware {
    /**
     * Guards each read or replacement of meta. Kotlin's Mutex is not reentrant, so code already
     * holding it must not call snapshotMeta or commitMeta. No path takes metaLock before
     * updateLock: pushConfig and the setters take updateLock first, and pullConfig and init take
     * only metaLock.
     */
    private val metaLock = Mutex()
    /**
     * Held around each whole snapshot, edit and commit sequence, so two setters can't interleave
     * their edits on the shared meta object, and around each save, so none is saved half done.
     */
    private val updateLock = Mutex()
    private val gson = Gson()
    /**
     * Name of the single config record that holds the whole meta as JSON. pullConfig reads it, and
     * pushConfig reads it and may overwrite it.
     */
    private val configKey = "LiveMeta"
    /**
     * Replaced whole by pullConfig and commitMeta, and edited in place by setters through the
     * reference that snapshotMeta returns. It stays a default LiveMetaInfo until the stored record
     * loads, or for good if that record is empty or fails to load.
     */
    private var meta : LiveMetaInfo = LiveMetaInfo()

    /**
     * Mirror the version fields of meta. Init seeds them after the load, and commitMeta moves them
     * only when asked to bump.
     */
    private val previewVersion = MutableStateFlow(0L)
    private val renderVersion = MutableStateFlow(0L)
    /**
     * Changes only on commits with bumpPreview set, so bounds and crop updates never reach its
     * collectors. StateFlow drops a value equal to the current one, so two commits in the same
     * millisecond reach collectors as one change.
     */
    val previewVersionFlow: StateFlow<Long> = previewVersion

    init {
        // Neither scope is ever cancelled. The first obtainManager call starts both loops, and
        // they live as long as the process. The load starts here, on the calling thread, and
        // takes metaLock before the constructor returns, so every setter and the first save wait
        // for the stored config instead of working on a default meta.
        val lifeScope = CoroutineScope(Dispatchers.IO)
        lifeScope.launch(start = CoroutineStart.UNDISPATCHED) {
            pullConfig()
            val latest = snapshotMeta()
            // Versions below 1 are replaced with the clock's reading on the shared object itself.
            // If the stored render version was 0, the first save therefore sees the new stamp as
            // larger and writes the record back.
            if (latest.dataPreviewVersion < 1L) latest.dataPreviewVersion = System.currentTimeMillis()
            if (latest.dataRenderVersion < 1L) latest.dataRenderVersion = System.currentTimeMillis()
            // Until this runs the flows hold their initial 0, so an early collector may see 0
            // first and then the loaded version.
            previewVersion.value = latest.dataPreviewVersion
            renderVersion.value = latest.dataRenderVersion
        }
        // Persist the in-memory meta once per second whenever it is newer than the stored copy.
        val saveScope = CoroutineScope(Dispatchers.IO)
        saveScope.launch {
            pushConfig()
            while (true) {
                delay(1000L)
                // The exception handling inside pushConfig keeps this loop alive when a save
                // fails, and the delay holds no lock, so setters run freely between saves.
                pushConfig()
            }
        }
    }

    /**
     * Saves only when the in-memory render version is strictly greater than the stored one. For
     * example, memory 5001 against stored 5000 writes, while equal versions or a newer stored
     * record leave the record untouched. Every setter in this class bumps the render version, so
     * each edit qualifies for the next save. Holding updateLock here means it must never be called
     * from inside a setter.
     */
    suspend fun pushConfig() {
        updateLock.withLock { metaLock.withLock {
            try {
                val remote = MainApp.configRepository().getConfigByName(configKey)
                // A missing or empty record is compared against a default LiveMetaInfo instead.
                val remoteMeta = if (remote.data.isNotEmpty()) {
                    gson.fromJson(remote.data, LiveMetaInfo::class.java)
                } else {
                    LiveMetaInfo()
                }

                if (meta.dataRenderVersion > remoteMeta.dataRenderVersion) {
                    val json = gson.toJson(meta)
                    if (json.isNotEmpty()) {
                        val cfg = Config(name = configKey, data = json)
                        MainApp.configRepository().saveConfig(cfg)
                    }
                }
            } catch (e: Exception) {
                // Repository or JSON failures are only logged, so the next tick simply tries
                // again.
                logger.error(e.message, e)
            }
        } }
    }

    /**
     * Empty stored data keeps the current meta. A read or parse failure jumps to the catch and
     * skips the clearing steps below, leaving meta as it was.
     */
    suspend fun pullConfig() {
        metaLock.withLock {
            try {
                val remote = MainApp.configRepository().getConfigByName(configKey)
                if (remote.data.isNotEmpty()) {
                    meta = gson.fromJson(remote.data, LiveMetaInfo::class.java)
                }
                // The background, audio, video and image sections start every load with no current
                // media, whether meta came from the record or was kept. The device and filter
                // sections are not touched.
                meta.srcBgMeta.currentMediaId = ""
                meta.srcAudioMeta.currentMediaId = ""
                meta.srcVideoMeta.currentMediaId = ""
                meta.srcImageMeta.currentMediaId = ""
            } catch (e: Exception) {
                logger.error(e.message, e)
            }
        }
    }

    /**
     * Returns the live object, not a copy, so any edit through it changes meta at once, before
     * commitMeta. The lock only orders this read against replacements.
     */
    suspend fun snapshotMeta(): LiveMetaInfo = metaLock.withLock { meta }

    /**
     * Each bump reads the clock separately, so with both bumps the two versions may differ, e.g.
     * preview 5000 and render 5001. The flows are set while metaLock is still held, after meta is
     * assigned. A collector that reacts by calling snapshotMeta waits for the lock and then sees
     * the new meta.
     */
    suspend fun commitMeta(newMeta: LiveMetaInfo, bumpPreview: Boolean, bumpRender: Boolean) {
        metaLock.withLock {
            if (bumpPreview) newMeta.dataPreviewVersion = System.currentTimeMillis()
            if (bumpRender) newMeta.dataRenderVersion = System.currentTimeMillis()
            meta = newMeta
            if (bumpPreview) previewVersion.value = newMeta.dataPreviewVersion
            if (bumpRender) renderVersion.value = newMeta.dataRenderVersion
        }
    }

    // region Dst
    suspend fun setDstSize(width: Int, height: Int) {
        // Like every setter here, this must run under updateLock and must not call another setter,
        // because the lock is not reentrant and the call would suspend forever. The sizes are
        // stored unchecked and later feed the bounds and camera resets.
        updateLock.withLock {
            val updated = snapshotMeta()
            updated.dstWidth = width
            updated.dstHeight = height
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }

    suspend fun setDstFps(fps: Float) {
        updateLock.withLock {
            val updated = snapshotMeta()
            updated.dstFps = fps
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }
    // endregion

    // region Src Bg
    suspend fun updateBgBounds(info: LiveSrcBgInfo) {
        // Bounds updates bump only the render version and the section's currentVersion, so
        // previewVersionFlow does not fire.
        updateLock.withLock {
            val updated = snapshotMeta()
            updated.srcBgMeta.currentX = info.currentX
            updated.srcBgMeta.currentY = info.currentY
            updated.srcBgMeta.currentWidth = info.currentWidth
            updated.srcBgMeta.currentHeight = info.currentHeight
            updated.srcBgMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = false, bumpRender = true)
        }
    }

    suspend fun addBgMedia(node: LiveSrcImageNode) {
        updateLock.withLock {
            val updated = snapshotMeta()
            // Appended without a check for an existing id, so the same id can appear twice.
            updated.srcBgMeta.mediaList.add(node)
            // A current id equal to the marker "playend" is cleared when media is added, leaving
            // the section with no current media.
            if (updated.srcBgMeta.currentMediaId == "playend") {
                updated.srcBgMeta.currentMediaId = ""
            }
            updated.srcBgMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }

    suspend fun removeBgMedia(id: String) {
        updateLock.withLock {
            val updated = snapshotMeta()
            // Removes every node with this id, or none if it is absent. The commit and version
            // bumps still happen either way.
            updated.srcBgMeta.mediaList.removeIf { it.id == id }
            if (updated.srcBgMeta.currentMediaId == id) updated.srcBgMeta.currentMediaId = ""
            // With no background media left, bounds reset to the full output. For example, a 1920
            // by 1080 output gives x 0, y 0, width 1920, height 1080.
            if (updated.srcBgMeta.mediaList.isEmpty()) {
                updated.srcBgMeta.currentX = 0
                updated.srcBgMeta.currentY = 0
                updated.srcBgMeta.currentWidth = updated.dstWidth
                updated.srcBgMeta.currentHeight = updated.dstHeight
            }
            // Clears the marker whether or not anything was removed.
            if (updated.srcBgMeta.currentMediaId == "playend") {
                updated.srcBgMeta.currentMediaId = ""
            }
            updated.srcBgMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }

    /**
     * Only playAlpha and currentMediaId are taken from info; its bounds fields are ignored here.
     */
    suspend fun updateBgPlay(info: LiveSrcBgInfo) {
        updateLock.withLock {
            val updated = snapshotMeta()
            updated.srcBgMeta.playAlpha = info.playAlpha
            updated.srcBgMeta.currentMediaId = info.currentMediaId
            updated.srcBgMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }
    // endregion

    // region Src Audio
    suspend fun setAudioSource(sourceType: String, sourceUrl: String, status: Int) {
        // The source type, URL and status are stored as given, with no check against the media
        // list.
        updateLock.withLock {
            val updated = snapshotMeta()
            updated.srcAudioMeta.playSourceType = sourceType
            updated.srcAudioMeta.playSouraceUrl = sourceUrl
            updated.srcAudioMeta.playSourceStatus = status
            updated.srcAudioMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }

    suspend fun addAudioMedia(node: LiveSrcAudioFolderNode) {
        updateLock.withLock {
            val updated = snapshotMeta()
            // Appended without a duplicate-id check, as for the other sources.
            updated.srcAudioMeta.mediaList.add(node)
            if (updated.srcAudioMeta.currentMediaId == "playend") {
                updated.srcAudioMeta.currentMediaId = ""
            }
            updated.srcAudioMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }

    suspend fun removeAudioMedia(id: String) {
        updateLock.withLock {
            val updated = snapshotMeta()
            // Unlike the background and video removals, the audio section has no bounds to reset
            // when the list empties.
            updated.srcAudioMeta.mediaList.removeIf { it.id == id }
            if (updated.srcAudioMeta.currentMediaId == id) updated.srcAudioMeta.currentMediaId = ""
            if (updated.srcAudioMeta.currentMediaId == "playend") {
                updated.srcAudioMeta.currentMediaId = ""
            }
            updated.srcAudioMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }

    suspend fun updateAudioPlay(info: LiveSrcAudioInfo) {
        updateLock.withLock {
            val updated = snapshotMeta()
            // Copies the playback fields and current id from info and ignores the rest of it.
            updated.srcAudioMeta.playOrder = info.playOrder
            updated.srcAudioMeta.playVolume = info.playVolume
            updated.srcAudioMeta.playMode = info.playMode
            updated.srcAudioMeta.playInterval = info.playInterval
            updated.srcAudioMeta.currentMediaId = info.currentMediaId
            updated.srcAudioMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }
    // endregion

    // region Src Video
    suspend fun updateVideoBounds(info: LiveSrcVideoInfo) {
        updateLock.withLock {
            val updated = snapshotMeta()
            updated.srcVideoMeta.currentX = info.currentX
            updated.srcVideoMeta.currentY = info.currentY
            updated.srcVideoMeta.currentWidth = info.currentWidth
            updated.srcVideoMeta.currentHeight = info.currentHeight
            updated.srcVideoMeta.currentVersion = System.currentTimeMillis()
            // Render-only bump, as for the other bounds updates. The log line below runs after the
            // commit but still under updateLock.
            commitMeta(updated, bumpPreview = false, bumpRender = true)
            logger.info("LiveMetaManager.SetLiveSrcVideoBoundsUpdate")
        }
    }

    suspend fun addVideoMedia(node: LiveSrcVideoNode) {
        updateLock.withLock {
            val updated = snapshotMeta()
            updated.srcVideoMeta.mediaList.add(node)
            if (updated.srcVideoMeta.currentMediaId == "playend") {
                updated.srcVideoMeta.currentMediaId = ""
            }
            updated.srcVideoMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
            logger.info("LiveMetaManager.SetLiveSrcVideoInfoMediaAdd")
        }
    }

    suspend fun removeVideoMedia(id: String) {
        updateLock.withLock {
            val updated = snapshotMeta()
            // Mirrors removeBgMedia: it removes every matching node, clears a matching current id
            // and resets to full output bounds when the list empties.
            updated.srcVideoMeta.mediaList.removeIf { it.id == id }
            if (updated.srcVideoMeta.currentMediaId == id) updated.srcVideoMeta.currentMediaId = ""
            if (updated.srcVideoMeta.mediaList.isEmpty()) {
                updated.srcVideoMeta.currentX = 0
                updated.srcVideoMeta.currentY = 0
                updated.srcVideoMeta.currentWidth = updated.dstWidth
                updated.srcVideoMeta.currentHeight = updated.dstHeight
            }
            if (updated.srcVideoMeta.currentMediaId == "playend") {
                updated.srcVideoMeta.currentMediaId = ""
            }
            updated.srcVideoMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
            logger.info("LiveMetaManager.SetLiveSrcVideoInfoMediaRemove")
        }
    }

    suspend fun updateVideoPlay(info: LiveSrcVideoInfo) {
        updateLock.withLock {
            val updated = snapshotMeta()
            // Only order, volume and current id are copied. The remaining fields of info are
            // ignored.
            updated.srcVideoMeta.playOrder = info.playOrder
            updated.srcVideoMeta.playVolume = info.playVolume
            updated.srcVideoMeta.currentMediaId = info.currentMediaId
            updated.srcVideoMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
            logger.info("LiveMetaManager.SetLiveSrcVideoInfoUpdate")
        }
    }
    // endregion

    // region Src Image
    suspend fun updateImageBounds(info: LiveSrcImageInfo) {
        updateLock.withLock {
            val updated = snapshotMeta()
            updated.srcImageMeta.currentX = info.currentX
            updated.srcImageMeta.currentY = info.currentY
            updated.srcImageMeta.currentWidth = info.currentWidth
            updated.srcImageMeta.currentHeight = info.currentHeight
            updated.srcImageMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = false, bumpRender = true)
        }
    }

    suspend fun addImageMedia(node: LiveSrcImageNode) {
        updateLock.withLock {
            val updated = snapshotMeta()
            updated.srcImageMeta.mediaList.add(node)
            if (updated.srcImageMeta.currentMediaId == "playend") {
                updated.srcImageMeta.currentMediaId = ""
            }
            updated.srcImageMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }

    suspend fun removeImageMedia(id: String) {
        updateLock.withLock {
            val updated = snapshotMeta()
            updated.srcImageMeta.mediaList.removeIf { it.id == id }
            // Only the position resets when the list empties, so width and height keep their last
            // values, unlike the background and video removals.
            if (updated.srcImageMeta.mediaList.isEmpty()) {
                updated.srcImageMeta.currentX = 0
                updated.srcImageMeta.currentY = 0
            }
            // Clearing the current id after the position reset gives the same result as the other
            // removals, which clear it first.
            if (updated.srcImageMeta.currentMediaId == id) updated.srcImageMeta.currentMediaId = ""
            if (updated.srcImageMeta.currentMediaId == "playend") {
                updated.srcImageMeta.currentMediaId = ""
            }
            updated.srcImageMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }

    suspend fun updateImagePlay(info: LiveSrcImageInfo) {
        updateLock.withLock {
            val updated = snapshotMeta()
            // Copies order, alpha, duration, interval and current id from info; its bounds are
            // left to updateImageBounds.
            updated.srcImageMeta.playOrder = info.playOrder
            updated.srcImageMeta.playAlpha = info.playAlpha
            updated.srcImageMeta.playDuration = info.playDuration
            updated.srcImageMeta.playInterval = info.playInterval
            updated.srcImageMeta.currentMediaId = info.currentMediaId
            updated.srcImageMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }
    // endregion

    // region Src Device
    suspend fun updateDeviceCrop(info: LiveSrcDeviceInfo) {
        updateLock.withLock {
            val updated = snapshotMeta()
            // The camera crop moves with a render-only bump, like the bounds updates.
            updated.srcDeviceMeta.currentCameraX = info.currentCameraX
            updated.srcDeviceMeta.currentCameraY = info.currentCameraY
            updated.srcDeviceMeta.currentCameraWidth = info.currentCameraWidth
            updated.srcDeviceMeta.currentCameraHeight = info.currentCameraHeight
            updated.srcDeviceMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = false, bumpRender = true)
        }
    }

    suspend fun setCameraParams(alpha: Int, greenSimilarity: Int, volume: Int) {
        updateLock.withLock {
            val updated = snapshotMeta()
            // The values are stored without range checks.
            updated.srcDeviceMeta.cameraAlpha = alpha
            updated.srcDeviceMeta.cameraGreenSimilarity = greenSimilarity
            updated.srcDeviceMeta.cameraVolume = volume
            updated.srcDeviceMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }

    suspend fun updateCameraList(list: Collection<String>) {
        updateLock.withLock {
            val updated = snapshotMeta()
            // Replaces the whole list, keeping the incoming order and any duplicates.
            updated.srcDeviceMeta.cameraList.clear()
            updated.srcDeviceMeta.cameraList.addAll(list)
            // An empty list or one containing "none" resets the crop to the top-left quarter. For
            // example, a 1920 by 1080 output gives width 960 and height 540, and integer division
            // rounds odd sizes down, so 1081 gives 540.
            if (updated.srcDeviceMeta.cameraList.isEmpty() || updated.srcDeviceMeta.cameraList.contains("none")) {
                updated.srcDeviceMeta.currentCameraX = 0
                updated.srcDeviceMeta.currentCameraY = 0
                updated.srcDeviceMeta.currentCameraWidth = updated.dstWidth / 2
                updated.srcDeviceMeta.currentCameraHeight = updated.dstHeight / 2
            }
            updated.srcDeviceMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }

    suspend fun updateCameraConnect(url: String, status: Int) {
        updateLock.withLock {
            val updated = snapshotMeta()
            // The URL and status are stored as given. Nothing here connects to the camera.
            updated.srcDeviceMeta.cameraConnectUrl = url
            updated.srcDeviceMeta.cameraConnectStatus = status
            updated.srcDeviceMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }

    suspend fun setMicrophoneVolume(value: Int) {
        updateLock.withLock {
            val updated = snapshotMeta()
            updated.srcDeviceMeta.microphoneVolume = value
            updated.srcDeviceMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }
    // endregion

    // region Device Audio
    suspend fun updateMicrophoneList(list: Collection<String>) {
        updateLock.withLock {
            val updated = snapshotMeta()
            updated.srcDeviceMeta.microphoneList.clear()
            // Replaces the whole list. Unlike updateCameraList, an empty list resets nothing else.
            updated.srcDeviceMeta.microphoneList.addAll(list)
            updated.srcDeviceMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }

    suspend fun setSoundMixMode(value: String) {
        updateLock.withLock {
            val updated = snapshotMeta()
            // Any string is accepted and stored unchecked.
            updated.srcDeviceMeta.soundMixMode = value
            updated.srcDeviceMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }

    suspend fun setSpeakerVolume(value: Int) {
        updateLock.withLock {
            val updated = snapshotMeta()
            updated.srcDeviceMeta.speakerVolume = value
            updated.srcDeviceMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }

    suspend fun updateSpeakerList(list: Collection<String>) {
        updateLock.withLock {
            val updated = snapshotMeta()
            updated.srcDeviceMeta.speakerList.clear()
            // Replaces the whole list, with no reset when it is empty.
            updated.srcDeviceMeta.speakerList.addAll(list)
            updated.srcDeviceMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }
    // endregion

    // region Filter
    suspend fun setEffectAmplitude(value: Int) {
        updateLock.withLock {
            val updated = snapshotMeta()
            // Filter setters stamp the filter section's own currentVersion and bump both meta
            // versions.
            updated.srcFilterMeta.effectAmplitude = value
            updated.srcFilterMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }

    suspend fun updateEffectList(list: Collection<String>) {
        updateLock.withLock {
            val updated = snapshotMeta()
            // Replaces the whole list, keeping order and duplicates.
            updated.srcFilterMeta.effectList.clear()
            updated.srcFilterMeta.effectList.addAll(list)
            updated.srcFilterMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }

    suspend fun setInterfereAmplitude(value: Int) {
        updateLock.withLock {
            val updated = snapshotMeta()
            // Stored as given, with no range check.
            updated.srcFilterMeta.interfereAmplitude = value
            updated.srcFilterMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }

    suspend fun updateInterfereList(list: Collection<String>) {
        updateLock.withLock {
            val updated = snapshotMeta()
            // Replaces the whole list, like updateEffectList.
            updated.srcFilterMeta.interfereList.clear()
            updated.srcFilterMeta.interfereList.addAll(list)
            updated.srcFilterMeta.currentVersion = System.currentTimeMillis()
            commitMeta(updated, bumpPreview = true, bumpRender = true)
        }
    }
    // endregion

    companion object {
        /**
         * Volatile so a thread taking the fast path in obtainManager sees a fully published
         * instance.
         */
        @Volatile private var instance: LiveMetaManager? = null

        /**
         * The second null check inside synchronized means racing first calls build only one
         * manager here. The constructor is still public, though, and each direct construction
         * starts its own load and save loops on the same config record.
         */
        fun obtainManager(): LiveMetaManager {
            return instance ?: synchronized(this) {
                instance ?: LiveMetaManager().also { instance = it }
            }
        }
    }
}
