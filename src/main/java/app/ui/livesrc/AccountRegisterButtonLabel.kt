package app.ui.livesrc

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import app.icons.AppStrings

object AccountRegisterButtonLabel{
    @Composable
    fun renderButtonLabel(rowScope: RowScope){
            Text(
                text = stringResource(AppStrings.registerButtonLabel),
                color = Color.White,
                fontSize = 18.sp,
            )
    }
}
