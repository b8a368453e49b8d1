/*
 * Holds composable lambdas created once, when the object is first used, so callers pass the same
 * slot content by reference. The top bar and main screen only delegate to LiveMainTopBar and
 * LiveMainScreen, and the rest supply icons or an empty slot.
 */
package app.ui.livesrc

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import app.theme.AppColors
import com.quavario.omegastudio.R

object LiveMainRouteLambdas {
    val topBarLambda: @Composable () -> Unit = {
        LiveMainTopBar()
    }

    val settingsIconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_live_settings),
            contentDescription = "设置直播",
            tint = AppColors.grey
        )
    }

    val mainScreenLambda: @Composable () -> Unit = {
        LiveMainScreen()
    }

    /**
     * Draws nothing, for slot parameters that need content where nothing should appear.
     */
    val placeholderLambda: @Composable () -> Unit = {
    }

    val menuIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Menu, contentDescription = "菜单")
    }

    /**
     * RowScope receiver fits row-based content slots such as a button's content, and unlike the
     * other icons here its description comes from string resources.
     */
    val menuButtonIconLambda: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = ImageVector.vectorResource(id = R.drawable.ic_dst_settings),
            contentDescription = stringResource(id = R.string.button_icon_description),
            tint = Color.White
        )
    }
}
