/*
 * Builds the app's Material 3 theme by choosing a color scheme and wrapping the content in
 * MaterialTheme with the shared typography. When dynamic color is requested and the device runs
 * Android 12 (API level S) or newer, the colors come from the system's dynamic light or dark
 * scheme. Otherwise one of the two fixed schemes below is used, chosen by darkTheme.
 */
package app.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

private val darkScheme = darkColorScheme(
    primary  = AppColors.nearBlack,
    secondary = AppColors.darkNavy,
    tertiary = AppColors.blue,
)

private val lightScheme = lightColorScheme(

    primary = AppColors.darkBlueGrey,
    secondary  = AppColors.orange,
    tertiary = AppColors.darkSlate,
)

@Composable
fun OmegaStudioTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,      // 若要避免 Dynamic Color，请设为 false
    content: @Composable () -> Unit
) {
    // For example, with dynamicColor true on API 30 this falls to the else branch, so a dark
    // system theme gets darkScheme.
    val colorScheme: ColorScheme =
        if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context)
            else dynamicLightColorScheme(context)
        } else {
            if (darkTheme) darkScheme else lightScheme
        }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = AppTypography.typography,
        content = content
    )
}
