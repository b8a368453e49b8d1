package app.ui.livesrc

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import app.icons.DrawableIds
import app.viewmodel.LiveAudioViewModel
import com.quavario.omegastudio.model.LiveButtonOption
import com.quavario.omegastudio.model.liveTaskTimeSplitOptions

/**
 * Row that picks the insert interval from the fixed liveTaskTimeSplitOptions list.
 */
class TimeSplitItem(private val viewModel: LiveAudioViewModel) {
    @Composable
    fun renderItem(lazyItemScope: LazyItemScope) {
        val videIcon = ImageVector.vectorResource(DrawableIds.insertIntervalIcon)
        val buttonOptionsAudioIngestMode: List<LiveButtonOption> = liveTaskTimeSplitOptions
        // The selection comes from playInterval2. A click writes playInterval2 first, so this row
        // recomposes with the new choice, then hands the same id to updatePlayInterval.
        val selectedOptionId = viewModel.playInterval2.value
        singleChoiceButtonWithTips(
            title = "插入间隔",
            icon = videIcon,
            buttonOptions = buttonOptionsAudioIngestMode,
            selectedOptionId = selectedOptionId,
            onOptionSelected = { option ->
                viewModel.playInterval2.value = option.id
                viewModel.updatePlayInterval(option.id)
            },
            modifier = Modifier.width(80.dp).height(100.dp)
        )
    }
}
