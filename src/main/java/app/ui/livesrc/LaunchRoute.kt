/*
 * Draws a full-screen pink launch screen with a centered column holding the logo, the state's
 * error message and a bottom spacer. LaunchRoute passes its state straight to LaunchScreen, and
 * both default to a new LaunchScreenState. The text colour depends on the error code.
 */
package app.ui.livesrc

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.AppColors
import com.quavario.omegastudio.R
import com.quavario.omegastudio.model.LaunchScreenState

@Composable
fun LaunchRoute(state: LaunchScreenState = LaunchScreenState()) {
    // Forwards the state unchanged, with no logic of its own.
    LaunchScreen(state = state)
}

@Composable
fun LaunchScreen(state: LaunchScreenState = LaunchScreenState()) {
    Box(modifier = Modifier.background(AppColors.pinkLight).fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.fillMaxSize().padding(20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val logoPainter = painterResource(R.drawable.logo)
            Image(
                painter = logoPainter,
                contentDescription = "应用LOGO",
                modifier = Modifier.size(160.dp).padding(bottom = 16.dp)
            )

            // Codes below 200 and from 200 to 399 both use LightGray; only 400 and above use
            // purpleLight. For example, 404 is purple while 0 and 302 are gray.
            when {
                state.errorCode < 200 -> Text(
                    text = state.errorMessage,
                    color = Color.LightGray,
                    fontSize = 18.sp
                )
                state.errorCode >= 400 -> Text(
                    text = state.errorMessage,
                    color = AppColors.purpleLight,
                    fontSize = 18.sp
                )
                else -> Text( // For 200-399 range
                    text = state.errorMessage,
                    color = Color.LightGray,
                    fontSize = 18.sp
                )
            }

            // The column centers this spacer along with the content, so the logo and text sit
            // about 100dp above the vertical middle.
            Spacer(modifier = Modifier.height(200.dp))
        }
    }
}
