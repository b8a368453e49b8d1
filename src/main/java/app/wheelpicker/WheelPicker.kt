package app.wheelpicker

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * A vertical wheel of itemCount rows: the row at the centre is the state's currentIndex; a drag
 * snaps to a row and a tap scrolls the tapped row to the centre.
 */
@Composable
fun WheelPicker(
    itemCount: Int,
    modifier: Modifier = Modifier,
    state: WheelPickerState = WheelPickerStateKt.rememberWheelPickerState(0, currentComposer, 0, 0),
    itemHeight: Dp = 36.dp,
    unfocusedCount: Int = 2,
    focus: @Composable () -> Unit = WheelPickerSingletons.defaultFocus,
    display: @Composable PickerContent.(Int) -> Unit = WheelPickerSingletons.defaultDisplay,
    itemContent: @Composable StateHolder.(Int) -> Unit,
) {
    val picker = remember(state) { WheelPickerDisplayImpl(state) }
    picker.content = itemContent
    val scope = rememberCoroutineScope()
    Box(modifier.height(itemHeight * (unfocusedCount * 2 + 1)), contentAlignment = Alignment.Center) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = state.lazyListState,
            contentPadding = PaddingValues(vertical = itemHeight * unfocusedCount),
            flingBehavior = rememberSnapFlingBehavior(state.lazyListState),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            items(itemCount) { index ->
                Box(
                    Modifier.fillMaxWidth().height(itemHeight)
                        .clickable { scope.launch { state.lazyListState.animateScrollToItem(index) } },
                    contentAlignment = Alignment.Center,
                ) { picker.display(index) }
            }
        }
        Box(Modifier.fillMaxWidth().height(itemHeight)) { focus() }
    }
}

/** Shows a row at full strength when it is at the centre, faded otherwise. */
@Composable
fun DefaultDisplay(content: PickerContent, index: Int) {
    Box(Modifier.alpha(if (index == content.state.currentIndex) 1f else 0.4f)) { content.Content(index) }
}

/** Marks the centre row with a line above and below it. */
@Composable
fun DefaultFocus() {
    Box(Modifier.fillMaxSize()) {
        Divider(Modifier.align(Alignment.TopCenter))
        Divider(Modifier.align(Alignment.BottomCenter))
    }
}

/** Marks the centre row with a light rounded band. */
@Composable
fun AlternateFocus() {
    Box(Modifier.fillMaxSize().background(Color.Gray.copy(alpha = 0.3f), RoundedCornerShape(6.dp)))
}

@Composable
fun Divider(modifier: Modifier = Modifier, thickness: Dp = 1.dp, color: Color = Color.Gray) {
    Box(modifier.fillMaxWidth().height(thickness).background(color))
}
