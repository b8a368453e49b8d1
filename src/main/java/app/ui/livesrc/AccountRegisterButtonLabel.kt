/*
 * Draws the register button's caption as white 18sp text from the register_button_label string
 * resource, sized to sit inside a button's row content.
 */
package app.ui.livesrc

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.quavario.omegastudio.R

object AccountRegisterButtonLabel{
    @Composable
    fun renderButtonLabel(rowScope: RowScope){
            Text(
                text = stringResource(R.string.register_button_label),
                color = Color.White,
                fontSize = 18.sp,
            )
    }
}
