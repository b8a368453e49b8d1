/*
 * Renders one fixed-size list row for setting the volume between 0 and 100, bound to the view
 * model's volume state.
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

class VolumeItem(private val viewModel: LiveAudioViewModel) {
    @Composable
    fun renderItem(lazyItemScope: LazyItemScope) {
        val volumeIcon = ImageVector.vectorResource(R.drawable.ic_volume)
        // The volume state itself is passed in for display, and on change the new value is written
        // to volume.intValue before updateVolume gets the same number, the same write-state-first
        // order the other rows use.
        singleVolumeButton(
            title = "音量调整",
            icon = volumeIcon,
            minValue = 0,
            maxValue = 100,
            state = viewModel.volume,
            modifier = Modifier.width(80.dp).height(100.dp),
            onVolumeChange = { newVolume ->
                viewModel.volume.intValue = newVolume
                viewModel.updateVolume(newVolume)
            }
        )
    }
}
