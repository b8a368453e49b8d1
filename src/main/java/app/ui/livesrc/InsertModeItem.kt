/*
 * Renders one fixed-size list row for picking a play mode from liveTaskAudioModeOptions, with the
 * current choice read from the view model's playMode state.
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
import com.quavario.omegastudio.model.liveTaskAudioModeOptions

/**
 * Holds only the view model, and each call to renderItem reads and writes its playMode state.
 */
class InsertModeItem(private val viewModel: LiveAudioViewModel) {
    @Composable
    fun renderItem(lazyItemScope: LazyItemScope) {
        val insertModeIcon = ImageVector.vectorResource(R.drawable.ic_insert_mode)
        // The selection comes from playMode. A click writes playMode before calling
        // updatePlayMode, so the highlighted option and the value sent on stay the same.
        val selectedOptionId = viewModel.playMode.value
        // The lazyItemScope parameter is not used here, and the 80 by 100 dp size matches the
        // other rows in this package.
        singleChoiceButtonWithTips(
            title = "插入模式",
            icon = insertModeIcon,
            buttonOptions = liveTaskAudioModeOptions,
            selectedOptionId = selectedOptionId,
            onOptionSelected = { option ->
                viewModel.playMode.value = option.id
                viewModel.updatePlayMode(option.id)
            },
            modifier = Modifier.width(80.dp).height(100.dp)
        )
    }
}
