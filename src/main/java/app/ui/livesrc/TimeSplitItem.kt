/*
 * Renders one fixed-size list row for choosing the insert interval from liveTaskTimeSplitOptions,
 * kept in step with the view model's playInterval state.
 */
package app.ui.livesrc

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import com.quavario.omegastudio.R
import app.viewmodel.LiveAudioViewModel
import com.quavario.omegastudio.model.liveTaskTimeSplitOptions

/**
 * Keeps only the view model, so the row holds no state of its own and each recomposition reads the
 * selection again from playInterval.
 */
class TimeSplitItem(private val viewModel: LiveAudioViewModel) {
    @Composable
    fun renderItem(lazyItemScope: LazyItemScope) {
        // vectorResource is a composable call, so the icon is loaded inside renderItem rather than
        // in the class.
        val intervalIcon = ImageVector.vectorResource(R.drawable.ic_interval)
        // The selection comes from playInterval. A click writes playInterval first, so this row
        // recomposes with the new choice, then hands the same id to updatePlayInterval.
        val selectedOptionId = viewModel.playInterval.value
        singleChoiceButtonWithTips(
            title = "插入间隔",
            icon = intervalIcon,
            buttonOptions = liveTaskTimeSplitOptions,
            selectedOptionId = selectedOptionId,
            onOptionSelected = { option ->
                viewModel.playInterval.value = option.id
                viewModel.updatePlayInterval(option.id)
            },
            modifier = Modifier.width(80.dp).height(100.dp)
        )
    }
}
