/*
 * Gathers layer bounds reported through emitBounds, drops invalid ones, and writes the latest
 * settled value into the matching meta held by LiveMetaManager. Each emitBounds call launches a
 * coroutine that pushes into a shared flow. The collector started in init debounces that flow,
 * skips repeats and calls loadAndApply. Both coroutines run in viewModelScope, so they end when
 * the ViewModel is cleared.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.audio.service.LiveMetaManager
import app.audio.util.LoggerAware
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BoundsViewModel : ViewModel(), LoggerAware {

    data class BoundsInfo(
        val layerId: String,
        val layerX: Int,
        val layerY: Int,
        val width: Int,
        val height: Int
    ) {
        override fun toString(): String {
            return "BoundsInfo(id=$layerId, x=$layerX, y=$layerY, w=$width, h=$height)"
        }
    }

    /**
     * With no replay, a value emitted while no collector is subscribed is lost; the extra buffer
     * lets emit return at once until 512 values are waiting on a slow collector.
     */
    private val boundsEvents = MutableSharedFlow<BoundsInfo>(extraBufferCapacity = 512)

    init {
        startDebounce()
    }

    private fun startDebounce() {
        viewModelScope.launch {
            // Only the last value of a burst passes: emits at 0, 100 and 200 ms with nothing after
            // deliver just the 200 ms bounds, at about 500 ms.
            boundsEvents
                .debounce(300L) // 300ms 防抖
                .distinctUntilChanged()
                .collect { info ->
                    loadAndApply(info)
                }
        }
    }

    fun emitBounds(
        id: String,
        x: Int,
        y: Int,
        w: Int,
        h: Int
    ) {
        viewModelScope.launch {
            // Empty ids and zero or negative sizes never enter the flow.
            if (id.isEmpty() || w <= 0 || h <= 0) return@launch
            boundsEvents.emit(BoundsInfo(id, x, y, w, h))
        }
    }


    // Writes the new bounds into the meta entry matching the layer type and persists it
    private suspend fun loadAndApply(bounds: BoundsInfo) {
        var layerId = bounds.layerId
        var layerX = bounds.layerX
        var layerY = bounds.layerY
        var w = bounds.width
        var h = bounds.height
        val info = LiveMetaManager.obtainManager().snapshotMeta()

        withContext(Dispatchers.Default) {
            // Case-insensitive substring tests run in this order, so an id holding two tokens
            // takes the first; ids matching none change nothing.
            if(layerId.contains("LayerBg", ignoreCase = true)){
                info.srcBgMeta.currentX = layerX
                info.srcBgMeta.currentY = layerY
                info.srcBgMeta.currentWidth = w
                info.srcBgMeta.currentHeight = h
                LiveMetaManager.obtainManager().updateBgBounds(info.srcBgMeta)
            }else if(layerId.contains("LayerVideo", ignoreCase = true)){
                info.srcVideoMeta.currentX = layerX
                info.srcVideoMeta.currentY = layerY
                info.srcVideoMeta.currentWidth = w
                info.srcVideoMeta.currentHeight = h
                LiveMetaManager.obtainManager().updateVideoBounds(info.srcVideoMeta)
            }else if(layerId.contains("LayerImage", ignoreCase = true)){
                info.srcImageMeta.currentX = layerX
                info.srcImageMeta.currentY = layerY
                info.srcImageMeta.currentWidth = w
                info.srcImageMeta.currentHeight = h
                LiveMetaManager.obtainManager().updateImageBounds(info.srcImageMeta)
            }else if(layerId.contains("LayerCamera", ignoreCase = true)){
                info.srcDeviceMeta.currentCameraX = layerX
                info.srcDeviceMeta.currentCameraY = layerY
                info.srcDeviceMeta.currentCameraWidth = w
                info.srcDeviceMeta.currentCameraHeight = h
                LiveMetaManager.obtainManager().updateDeviceCrop(info.srcDeviceMeta)
            }
        }
    }
}
