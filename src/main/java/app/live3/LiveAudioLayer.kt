/*
 * Plays audio for one live layer through a single MediaPlayerController, either from a local media
 * list or from one stream URL. setLayerMeta stores a new LiveLayerMeta only when its content hash
 * changes, then posts processMediaPlayCurrent to the main looper. That method stops the player
 * when the source type and the prefix of the current media id disagree, then, if renderPlayerIdle
 * is true, starts the local item or the stream. When the player reports status 100, local mode
 * waits a random interval and then processMediaPlayNext picks an unplayed item. It writes that
 * item's id through LiveMetaManager rather than playing it directly. renderPlayerIdle, written
 * mostly under playerLock, is the shared flag that decides whether a new start is attempted.
 */
package app.live3

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import app.audio.service.LiveMetaManager
import app.audio.util.LoggerAware
import app.live2.LiveLayerMeta
import app.live2.LiveMediaMeta
import app.live2.randomAudioPlayInterval
import app.player.VideoPlayInfo
import app.player.MediaPlayerController
import cn.hutool.crypto.SecureUtil
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LiveAudioLayer:Controller, LoggerAware {
    private val layerMetaState = mutableStateOf(LiveLayerMeta())
    private val layerLock: ReentrantReadWriteLock = ReentrantReadWriteLock()
    /**
     * Holds the hash of the last accepted meta, so a meta with identical content is ignored.
     */
    private var layerMetaHash:String = ""
    private val playerLock: ReentrantReadWriteLock = ReentrantReadWriteLock()
    /**
     * True means the next processMediaPlayCurrent call may start playback; each start attempt
     * clears it first.
     */
    var renderPlayerIdle: Boolean = true
    private val livePlayer = MediaPlayerController()
    /**
     * Recently started mediaIds, oldest first, capped at 50; a copy-on-write list lets
     * processMediaPlayNext check contains without taking a lock.
     */
    private val playHistory = CopyOnWriteArrayList<String>()
    init {
        // Every player status report goes through onPlayerStatusUpdate.
        this.livePlayer.callback = { playInfo: VideoPlayInfo, playStatus: Int ->
            this.onPlayerStatusUpdate(playInfo, playStatus)
        }
    }


    /**
     * Returns the same State object each time; the read lock covers only fetching the reference,
     * and Compose observes later value changes.
     */
    override fun getUiState(): State<LiveLayerMeta> {
        layerLock.readLock().withLock {
            return layerMetaState
        }
    }

    fun addToHistory(mediaId: String) {
        playHistory.add(mediaId)
        // Trims from the front, so the oldest entries go first: a 51st add removes index 0 once.
        // Repeated ids stay as separate entries.
        while (playHistory.size > 50) {
            // 只保留最近播放的50首
            playHistory.removeAt(0)
        }
    }

    private fun onPlayerStatusUpdate(playInfo: VideoPlayInfo, playStatus: Int) {
        logger.info("LiveAudioLayer.onPlayerStatusUpdate playStatus=$playStatus")
        when(playStatus){
            // Only status 100 is acted on; other statuses are just logged.
            100 -> {
                playerLock.writeLock().withLock {
                    // The wait is randomAudioPlayInterval seconds, turned into milliseconds: an
                    // interval of 5 posts after 5000 ms.
                    if (layerMetaState.value.srcMediaAudioPlaySourceType == "local") {
                        // 获取播放间隔
                        val playInterval = layerMetaState.value.randomAudioPlayInterval()
                        logger.info("LiveAudioLayer.postDelayed PlayInterval=[$playInterval]s")
                        // The posted task runs later on the main thread, after this write lock has
                        // been released.
                        Handler(Looper.getMainLooper()).postDelayed({
                            processMediaPlayNext()
                        }, playInterval*1000L)
                    }else{
                        // In stream mode, status 100 re-runs processMediaPlayCurrent after one
                        // second instead of advancing to a next item. The stream has ended, so
                        // the player is marked idle and that run starts it again.
                        renderPlayerIdle = true
                        Handler(Looper.getMainLooper()).postDelayed({
                            processMediaPlayCurrent()
                        }, 1000L)
                    }
                }
            }
        }
    }

    /**
     * Stops the player in three cases: stream mode with source status below 2, stream mode while a
     * "local_" id is loaded, or local mode while a "stream_" id is loaded. For example, with type
     * "stream" and current id "local_abc", the player stops and is marked idle.
     */
    fun processMediaPlayCurrent() {
        logger.info("LiveAudioLayer.processMediaPlayCurrent begin")
        playerLock.writeLock().withLock {
            livePlayer.setVolume(layerMetaState.value.srcMediaAudioVolume)
            val currentPlayInfo = livePlayer.playInfo
            if (layerMetaState.value.srcMediaAudioPlaySourceType == "stream"){
                if(layerMetaState.value.srcMediaAudioPlaySourceStatus<2){
                    livePlayer.stopPlayer()
                    renderPlayerIdle = true
                }
                if(currentPlayInfo.mediaId.startsWith("local")){
                    livePlayer.stopPlayer()
                    renderPlayerIdle = true
                }
            }else{
                if(currentPlayInfo.mediaId.startsWith("stream")){
                    livePlayer.stopPlayer()
                    renderPlayerIdle = true
                }
            }
        }
        // Checked after the lock is released; the start path is chosen by the current source type,
        // and anything other than "local" goes to the stream path.
        if(renderPlayerIdle){
            if (layerMetaState.value.srcMediaAudioPlaySourceType == "local") {
                processMediaPlayCurrentLocal()
            }else{
                processMediaPlayCurrentStream()
            }
        }
    }

    private fun processMediaPlayCurrentLocal() {
        logger.info("LiveAudioLayer.processMediaPlayCurrentLocal begin")
        playerLock.writeLock().withLock {
            // Marked busy first; early returns that leave nothing playing set it back to true.
            renderPlayerIdle = false
            try {
                // 当前播放的媒体id
                val currentPlayMediaId = layerMetaState.value.currentMediaAudioMediaId
                // 获取当前播放的媒体
                if(layerMetaState.value.srcMediaAudioList.isEmpty()){
                    logger.info("LiveAudioLayer srcMediaAudioList isEmpty")
                    renderPlayerIdle = true
                    return
                }
                // With no current id, the player advances. processMediaPlayNext takes playerLock
                // again, which works because ReentrantReadWriteLock lets the holding thread
                // re-enter its write lock.
                if(currentPlayMediaId.isEmpty()){
                    logger.info("LiveAudioLayer currentMediaAudioMediaId isEmpty")
                    processMediaPlayNext()
                    return
                }
                // processMediaPlayNext writes "playend" when no candidate remains.
                if(currentPlayMediaId == "playend"){
                    // 播放结束标记，播放器会处于停止状态
                    logger.info("LiveAudioLayer currentMediaAudioMediaId playend")
                    renderPlayerIdle = true
                    return
                }
                // The first list entry whose mediaId equals the current id is used. When none
                // matches, the player advances to the next item.
                val dstMedia = layerMetaState.value.srcMediaAudioList.firstOrNull {
                    it.mediaId == currentPlayMediaId
                }
                logger.info("LiveAudioLayer dstMedia=[{}]",dstMedia)
                if(dstMedia == null){
                    processMediaPlayNext()
                }else{
                    addToHistory(dstMedia.mediaId)
                    // The "local_" prefix is what processMediaPlayCurrent checks to detect a
                    // source-type switch.
                    val playInfo = VideoPlayInfo("local_${dstMedia.mediaId}", dstMedia.mediaSrc)
                    livePlayer.play(playInfo)
                    // Volume is applied again after play, as well as before in
                    // processMediaPlayCurrent.
                    livePlayer.setVolume(layerMetaState.value.srcMediaAudioVolume)
                    logger.info("LiveAudioLayer processMediaPlayCurrentLocal mLiveRenderPlayerIsIdle=[{}]",renderPlayerIdle)
                }
            } catch (e: Exception) {
                // On an exception renderPlayerIdle stays false, so later calls to
                // processMediaPlayCurrent skip the start.
                logger.error(e.message,e)
            }
        }
    }

    /**
     * 流媒体播放
     */
    private fun processMediaPlayCurrentStream() {
        playerLock.writeLock().withLock {
            renderPlayerIdle = false
            try {
                // 当前播放的media
                if(layerMetaState.value.srcMediaAudioPlaySourceUrl.isEmpty()){
                    logger.info("LiveAudioLayer srcMediaAudioPlaySourceUrl isEmpty")
                    livePlayer.stopPlayer()
                    renderPlayerIdle = true
                    return
                }
                // A source status below 2 keeps the stream stopped, matching the check in
                // processMediaPlayCurrent.
                if (layerMetaState.value.srcMediaAudioPlaySourceStatus < 2) {
                    logger.info("LiveAudioLayer srcMediaAudioPlaySourceStatus=[{}]",layerMetaState.value.srcMediaAudioPlaySourceStatus)
                    livePlayer.stopPlayer()
                    renderPlayerIdle = true
                    return
                }
                // The id is "stream_" plus the MD5 hex of the URL, so the same URL always yields
                // the same id, and the prefix marks it as a stream.
                val playInfo = VideoPlayInfo(
                    "stream_${
                        SecureUtil.md5(
                            layerMetaState.value.srcMediaAudioPlaySourceUrl
                        )
                    }", layerMetaState.value.srcMediaAudioPlaySourceUrl
                )
                livePlayer.play(playInfo)
                livePlayer.setVolume(layerMetaState.value.srcMediaAudioVolume)
                logger.info("LiveAudioLayer processMediaPlayCurrentStream playInfo=[{}]",playInfo)
            } catch (e: Exception) {
                logger.error(e.message,e)
            }
        }
    }

    /**
     * Candidates are list items not in playHistory. For list A,B,C with history [A,B], only C
     * remains. If all were played and the order is "loop", the history is cleared and all three
     * return. With any other order, playback stops and "playend" is written.
     */
    private fun processMediaPlayNext() {
        logger.info("LiveAudioLayer.processMediaPlayNext begin")
        try {
            val dstMediaList = mutableListOf<LiveMediaMeta>()
            layerMetaState.value.srcMediaAudioList.forEach {
                if(!playHistory.contains(it.mediaId)) {
                    dstMediaList.add(it)
                }
            }
            if(dstMediaList.isEmpty()){
                logger.info("mLiveLayerMeta.srcMediaAudioPlayOrder=[{}]",layerMetaState.value.srcMediaAudioPlayOrder)
                if(layerMetaState.value.srcMediaAudioPlayOrder == "loop"){
                    playHistory.clear()
                    dstMediaList.addAll(layerMetaState.value.srcMediaAudioList)
                }
            }
            if(dstMediaList.isEmpty()){
                livePlayer.stopPlayer()
                // The meta update runs in a coroutine on the main dispatcher, so it may finish
                // after this method returns.
                CoroutineScope(Dispatchers.Main).launch {
                    val newLiveMeta = LiveMetaManager.obtainManager().snapshotMeta()
                    newLiveMeta.srcAudioMeta.currentMediaId = "playend"
                    LiveMetaManager.obtainManager().updateAudioPlay(newLiveMeta.srcAudioMeta)
                }
                playerLock.writeLock().withLock {
                    renderPlayerIdle = true
                }
                return
            }
            // "random" picks any unplayed item; every other order takes the first unplayed item in
            // list order.
            val dstMedia = if (layerMetaState.value.srcMediaAudioPlayOrder == "random") {
                // 避免重复播放
                dstMediaList.random()
            } else {
                // 如果是顺序播放, 找到第一个未播放的媒体
                dstMediaList.first()
            }
            logger.info("LiveAudioLayer dstMedia=[{}]",dstMedia)
            // Nothing is played here; only the current id is changed through LiveMetaManager.
            // renderPlayerIdle is set true inside the coroutine without playerLock.
            CoroutineScope(Dispatchers.Main).launch {
                val newLiveMeta = LiveMetaManager.obtainManager().snapshotMeta()
                newLiveMeta.srcAudioMeta.currentMediaId = dstMedia.mediaId
                LiveMetaManager.obtainManager().updateAudioPlay(newLiveMeta.srcAudioMeta)
                renderPlayerIdle = true
            }
        }catch (e:Exception){
            logger.error(e.message,e)
        }
    }

    private fun processRenderUpdate() {
        logger.info("LiveAudioLayer.processRenderUpdate begin")
        playerLock.readLock().withLock {
            logger.info("LiveAudioLayer processRenderUpdate mLiveRenderPlayerIsIdle=[{}]",renderPlayerIdle)
            // The actual work is posted to the main looper. The read lock is held only while
            // posting, not while processMediaPlayCurrent runs.
            Handler(Looper.getMainLooper()).post {
                processMediaPlayCurrent()
            }
        }
    }

    fun setLayerMeta(layerMeta:LiveLayerMeta) {
        layerLock.writeLock().withLock {
            // Sending the same content twice means the second call returns early and triggers no
            // render update.
            if(layerMetaHash == layerMeta.getContentMd5()){
                logger.info("LiveAudioLayer.setLayerMeta layerMetaHash=[{}] 没有变化",layerMeta.getContentMd5())
                return
            }
            layerMetaHash = layerMeta.getContentMd5()
            logger.info("LiveAudioLayer.setLayerMeta layerMetaHash=[{}]",layerMetaHash)
            layerMetaState.value = layerMeta
            // Called while the layerLock write lock is held, but it only posts work, so the lock
            // is released before playback logic runs.
            processRenderUpdate()
        }
    }
}
