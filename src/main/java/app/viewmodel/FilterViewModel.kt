package app.viewmodel

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.audio.service.LiveMetaManager
import app.audio.util.LoggerAware
import com.quavario.omegastudio.model.LiveMetaInfo
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Holds the filter lists and amplitudes of the live meta for the UI
 */
class FilterViewModel : ViewModel() , LoggerAware {
    val tickEmitter = MutableSharedFlow<Long>()
    
    val ticks = tickEmitter.asSharedFlow()
    
    /** last tick time */
    val lastTickTime = mutableLongStateOf(0L)

    /* 当 interferes 发生改变时, List 内容发送变化(注意: 不是 List 发送变化), interferes 会触发 recompose. */
    val interferes = mutableStateListOf<String>()

    /**
     * Stays 100 until loadFilterMeta copies the source amplitude.
     */
    val effectAmplitude = mutableIntStateOf(100)
    
    /* 当 effects 发生改变时, List 内容发送变化(注意: 不是 List 发送变化), effects 会触发 recompose. */
    val effects = mutableStateListOf<String>()

    val interfereAmplitude = mutableIntStateOf(100)
    
    init {
        // Collection runs until viewModelScope is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            val liveMetaManager = LiveMetaManager.obtainManager()
            liveMetaManager.previewVersionFlow.collect { tick ->
                if (tick > 0) {
                    updateLastTickTime()
                }
            }
        }
    }
    
    private fun updateLastTickTime() {
        lastTickTime.longValue = System.currentTimeMillis()
    }
    
    /** update cached filter info with src filter meta  */
    fun loadFilterMeta() {
        viewModelScope.launch {
            val liveMetaManager = LiveMetaManager.obtainManager()
            // A one-time snapshot; later changes to the meta appear only when this is called
            // again.
            val liveMeta: LiveMetaInfo = liveMetaManager.snapshotMeta()

            // The list is cleared and refilled in place, not replaced, so composables reading this
            // same list instance recompose.
            effects.clear()
            liveMeta.srcFilterMeta.effectList.forEach {
                effects.add(it)
            }
            // An empty source list is shown as the single entry "none", so the UI list is never
            // empty after loading.
            if (effects.isEmpty()) {
                effects.add("none")
            }

            interferes.clear()
            liveMeta.srcFilterMeta.interfereList.forEach {
                interferes.add(it)
            }
            if (interferes.isEmpty()) {
                interferes.add("none")
            }

            effectAmplitude.intValue = liveMeta.srcFilterMeta.effectAmplitude
            interfereAmplitude.intValue = liveMeta.srcFilterMeta.interfereAmplitude
        }
    }

    /** One algorithm ticked on the page, with the slider value it shows. */
    data class Algorithm(val id: String, val param: Float)

    /** The ticked algorithms (interferes) all share the one amplitude stored with them. */
    val algorithms: List<Algorithm>
        get() = interferes.map { Algorithm(it, interfereAmplitude.intValue.toFloat()) }

    fun updateAlgorithmParam(id: String, value: Float) {
        interfereAmplitude.intValue = value.roundToInt()
        applyInterfereAmplitude(interfereAmplitude.intValue)
    }

    fun applyEffectAmplitude(amplitude: Int) {
        viewModelScope.launch {
            LiveMetaManager.obtainManager().setEffectAmplitude(amplitude)
            // Stamped only after the manager call returns.
            updateLastTickTime()
        }
    }
    
    fun applyEffectList(dataList: List<String>) {
        viewModelScope.launch {
            LiveMetaManager.obtainManager().updateEffectList(dataList)
            updateLastTickTime()
        }
    }
    
    fun applyInterfereAmplitude(amplitude: Int) {
        viewModelScope.launch {
            LiveMetaManager.obtainManager().setInterfereAmplitude(amplitude)
            updateLastTickTime()
        }
    }
    
    fun applyInterfereList(dataList: List<String>) {
        viewModelScope.launch {
            LiveMetaManager.obtainManager().updateInterfereList(dataList)
            updateLastTickTime()
        }
    }
}
