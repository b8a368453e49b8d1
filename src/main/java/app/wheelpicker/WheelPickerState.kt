/*
 * Holds a WheelPicker's list state. It derives currentIndex as the visible item whose middle lies
 * nearest the viewport centre. Saver keeps only that index.
 */
package app.wheelpicker

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.Saver
import kotlin.math.abs

/**
 * The scroll position of a WheelPicker; currentIndex is the item nearest the centre of the wheel.
 */
class WheelPickerState(initialIndex: Int) {
    val lazyListState = LazyListState(firstVisibleItemIndex = initialIndex)

    val currentIndex: Int by derivedStateOf {
        val info = lazyListState.layoutInfo
        val centre = (info.viewportStartOffset + info.viewportEndOffset) / 2
        // With the viewport 0..180 (centre 90), a 36 px item at offset 72 has its middle at 90 and
        // wins. Before any layout, the first visible index is used instead.
        info.visibleItemsInfo.minByOrNull { abs(it.offset + it.size / 2 - centre) }?.index
            ?: lazyListState.firstVisibleItemIndex
    }

    companion object {
        val Saver: Saver<WheelPickerState, Int> = Saver(save = { it.currentIndex }, restore = { WheelPickerState(it) })
    }
}
