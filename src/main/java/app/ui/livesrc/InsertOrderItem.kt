package app.ui.livesrc

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.viewmodel.LiveAudioViewModel
import com.quavario.omegastudio.model.LiveButtonOption

/**
 * Row that picks the insert order from the given options.
 */
class InsertOrderItem(private val orders: List<LiveButtonOption>, private val viewModel: LiveAudioViewModel) {
    @Composable
    fun renderItem(lazyItemScope: LazyItemScope) {
        val selectedOptionId = viewModel.playOrder.value

        // The selection is read from playOrder. A click writes playOrder first, so the row redraws
        // at once, then passes the same id to updatePlayOrder.
        singleChoiceButton(
            title = "插入顺序",
            buttonOptions = orders,
            selectedOptionId = selectedOptionId,
            onOptionSelected = { option ->
                viewModel.playOrder.value = option.id
                viewModel.updatePlayOrder(option.id)
            },
            modifier = Modifier.width(80.dp).height(100.dp)
        )
    }
}
