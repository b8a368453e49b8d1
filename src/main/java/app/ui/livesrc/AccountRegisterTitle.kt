/*
 * Renders the register page title from the register_title string resource in the theme's
 * greyLavender colour, at 16sp with an 18sp line height.
 */
package app.ui.livesrc

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.quavario.omegastudio.R
import app.theme.AppColors

object AccountRegisterTitle {
    @Composable
    fun renderTitle(){
        Text(
            text = stringResource(R.string.register_title),
            color = AppColors.greyLavender,
            fontSize = 16.sp,
            lineHeight = 18.sp,
        )
    }
}
