/*
 * Provides composable content for a wheel picker and two dividers. The item renderer is its own
 * value, which the picker reuses.
 */
package app.ui.livesrc

import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.wheelpicker.Divider
import app.wheelpicker.StateHolder
import app.wheelpicker.WheelPicker

object LiveUiComponentLambdas {
    /**
     * Shows the index number it receives, not a label from any option list.
     */
    val wheelItemLambda: @Composable StateHolder.(Int) -> Unit = {
        index ->
        Text(text = index.toString(), color = Color.White)
    }

    val wheelPickerLambda: @Composable () -> Unit = {
        val list = listOf("选项1", "选项2")
        WheelPicker(
            itemCount = list.size,
            modifier = Modifier.width(60.dp),
            itemContent = wheelItemLambda
        )
    }

    val dividerLambda: @Composable () -> Unit = {
        Divider(
            thickness = 1.dp,
            color = Color.DarkGray
        )
    }

    /**
     * Same thickness and color as dividerLambda, so both draw identically.
     */
    val secondDividerLambda: @Composable () -> Unit = {
        Divider(
            thickness = 1.dp,
            color = Color.DarkGray
        )
    }
}
