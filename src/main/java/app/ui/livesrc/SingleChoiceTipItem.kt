/*
 * Renders one entry of a wheel picker list as white 18sp text.
 */
package app.ui.livesrc

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import app.wheelpicker.StateHolder

class SingleChoiceTipItem(private val list: List<String>) {
    /**
     * Callable only with a StateHolder receiver; throws when i is outside list.
     */
    @Composable
    fun StateHolder.text(i: Int) {
        Text(
            text = list[i],
            color = Color.White,
            fontSize = 18.sp
        )
    }
}
