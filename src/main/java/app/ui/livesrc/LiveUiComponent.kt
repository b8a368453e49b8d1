/*
 * Builds setting tiles and the dialogs they open. Both single-choice entry points go through
 * choiceTile: it draws a settingTile and, while its remembered open flag is set, a Dialog holding
 * a WheelPicker that starts at the selected option. singleVolumeButton pairs a settingTile with a
 * Slider dialog, and MessageDialog reuses the same panel and button. Choices leave only through
 * the callbacks; apart from the open flag, the tiles hold no value of their own.
 */
package app.ui.livesrc

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import app.theme.AppColors
import app.wheelpicker.WheelPicker
import app.wheelpicker.WheelPickerStateKt
import com.quavario.omegastudio.model.LiveButtonOption
import kotlin.math.roundToInt

/**
 * A tile showing the title and the chosen option (with the option's icon); a tap opens a wheel of
 * the options, and its confirm button hands the option at the centre to onOptionSelected.
 */
@Composable
fun singleChoiceButton(
    title: String,
    buttonOptions: List<LiveButtonOption>,
    selectedOptionId: String,
    onOptionSelected: (LiveButtonOption) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no option matching selectedOptionId, the icon falls back to a default
    // LiveButtonOption's icon.
    val icon = buttonOptions.firstOrNull { it.id == selectedOptionId }?.icon ?: LiveButtonOption().icon
    choiceTile(title, icon, buttonOptions, selectedOptionId, false, onOptionSelected, modifier)
}

/** As singleChoiceButton with a fixed icon; the wheel shows the centre option's description. */
@Composable
fun singleChoiceButtonWithTips(
    title: String,
    icon: ImageVector,
    buttonOptions: List<LiveButtonOption>,
    selectedOptionId: String,
    onOptionSelected: (LiveButtonOption) -> Unit,
    modifier: Modifier = Modifier,
) = choiceTile(title, icon, buttonOptions, selectedOptionId, true, onOptionSelected, modifier)

@Composable
private fun choiceTile(
    title: String,
    icon: ImageVector,
    buttonOptions: List<LiveButtonOption>,
    selectedOptionId: String,
    tips: Boolean,
    onOptionSelected: (LiveButtonOption) -> Unit,
    modifier: Modifier,
) {
    // Tapping the tile sets this flag, and dismissing or confirming clears it.
    val open = remember { mutableStateOf(false) }
    // -1 when nothing matches: the tile then shows an empty value, and maxOf below starts the
    // wheel at 0.
    val selectedIndex = buttonOptions.indexOfFirst { it.id == selectedOptionId }
    settingTile(modifier, icon, title, buttonOptions.getOrNull(selectedIndex)?.title ?: "") { open.value = true }
    if (!open.value) return
    Dialog(onDismissRequest = { open.value = false }) {
        dialogColumn(title) {
            // The state is remembered inside the dialog content, so each opening starts the wheel
            // afresh at the current selection.
            val state = WheelPickerStateKt.rememberWheelPickerState(maxOf(selectedIndex, 0), currentComposer, 0, 0)
            val titles = buttonOptions.map { it.title }
            if (tips) {
                // Remember keys compare lists by contents, so the freshly mapped titles rebuild
                // the item only when the option titles change.
                val item = remember(titles) { SingleChoiceTipItem(titles) }
                WheelPicker(titles.size, Modifier.width(200.dp), state) { with(item) { text(it) } }
                // Follows currentIndex as the wheel scrolls, so the text always describes the
                // centre row; getOrNull covers an empty option list.
                Text(buttonOptions.getOrNull(state.currentIndex)?.description ?: "", color = Color.LightGray, fontSize = 12.sp)
            } else {
                val item = remember(titles) { SingleChoiceItem(titles) }
                WheelPicker(titles.size, Modifier.width(200.dp), state) { with(item) { text(it) } }
            }
            dialogButton("确定") {
                open.value = false
                // Confirming closes the dialog and reports the centre option, and with no options
                // nothing is reported. Dismissing by tapping outside reports nothing.
                buttonOptions.getOrNull(state.currentIndex)?.let(onOptionSelected)
            }
        }
    }
}

/**
 * A tile showing the icon, the title and the value of state; a tap opens a slider from minValue to
 * maxValue whose every change goes to onVolumeChange.
 */
@Composable
fun singleVolumeButton(
    modifier: Modifier = Modifier,
    title: String,
    icon: ImageVector,
    minValue: Int,
    maxValue: Int,
    state: MutableIntState,
    onVolumeChange: (Int) -> Unit,
) {
    val open = remember { mutableStateOf(false) }
    // This composable never writes state, so the shown value changes only when the caller updates
    // it.
    settingTile(modifier, icon, title, state.intValue.toString()) { open.value = true }
    if (!open.value) return
    Dialog(onDismissRequest = { open.value = false }) {
        dialogColumn(title) {
            Text(state.intValue.toString(), color = Color.White, fontSize = 14.sp)
            // The slider is driven by state: onValueChange only reports the rounded value (42.6
            // becomes 43), and the thumb moves once the caller writes that value back into state.
            Slider(
                value = state.intValue.toFloat(),
                onValueChange = { onVolumeChange(it.roundToInt()) },
                modifier = Modifier.width(240.dp),
                valueRange = minValue.toFloat()..maxValue.toFloat(),
                colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = AppColors.grey),
            )
        }
    }
}

/** The one message dialog: the message and a button that dismisses it. */
@Composable
fun MessageDialog(message: String, onDismiss: () -> Unit) {
    // Tapping outside and pressing the button both end in onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        dialogColumn(message) { dialogButton("确定", onDismiss) }
    }
}

@Composable
private fun settingTile(modifier: Modifier, icon: ImageVector, title: String, value: String, onClick: () -> Unit) {
    // Padding comes first so the 4 dp gap lies outside the tile, and clip comes before background
    // and clickable so both the fill and the click ripple keep the rounded corners.
    Column(
        modifier.padding(4.dp).clip(RoundedCornerShape(4.dp)).background(AppColors.purpleMid).clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(32.dp), tint = Color.White)
        Text(title, color = Color.White, fontSize = 12.sp, maxLines = 1)
        // One line each keeps the tiles the same height when a title or value is long.
        Text(value, color = Color.LightGray, fontSize = 10.sp, maxLines = 1)
    }
}

@Composable
private fun dialogColumn(title: String, content: @Composable () -> Unit) {
    // The rounded background comes before the padding, so the 20 dp inset lies inside the panel.
    Column(
        Modifier.background(AppColors.purpleMid, RoundedCornerShape(8.dp)).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = Color.White, fontSize = 16.sp)
        Spacer(Modifier.height(12.dp))
        content()
    }
}

@Composable
private fun dialogButton(label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        shape = RoundedCornerShape(2.dp),
        colors = ButtonDefaults.buttonColors(containerColor = AppColors.grey, contentColor = Color.White),
    ) { Text(label) }
}
