/*
 * Renders one string of a wheel picker as white 18sp text.
 */
package app.ui.livesrc

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import app.wheelpicker.StateHolder

/*** SingleChoiceButton wheel picker item */
class SingleChoiceItem(private val list: List<String>) {
    /**
     * As an extension on StateHolder, it can only be called with a StateHolder receiver; i must be
     * a valid index into list.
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
