/*
 * Draws the profile panel as a Popup at the given position and reads its three lines from the view
 * model's profile state. The close icon and a tap outside both call the caller's onDismiss, and
 * that caller must stop composing this route for the panel to go away.
 */
package app.ui.livesrc

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.lifecycle.viewmodel.compose.viewModel
import app.theme.AppColors
import app.viewmodel.ProfileViewModel

/**
 * The profile panel: the stored licence number, its expiry and the app's version, closed by its
 * close icon or a tap outside.
 */
@Composable
fun LiveProfileRoute(position: Offset, onDismiss: () -> Unit) {
    // viewModel() returns the same instance for this owner across recompositions.
    val viewModel: ProfileViewModel = viewModel()
    // Read on each composition, so the panel shows the profile as it stands at that moment.
    val profile = viewModel.profileState.value
    // The pixel offsets are truncated to ints and measured from the parent's top start; for
    // example, x 120.7 becomes 120.
    Popup(alignment = Alignment.TopStart, offset = IntOffset(position.x.toInt(), position.y.toInt()),
        onDismissRequest = onDismiss) {
        Column(modifier = Modifier.width(320.dp).background(AppColors.dullPurple).padding(10.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                Text(text = "个人资料", color = Color.White, fontSize = 16.sp)
                IconButton(onClick = onDismiss) {
                    (LiveProfileSingletons.closeIcon as @Composable () -> Unit)()
                }
            }
            // Each label is joined to its value as plain text, in the fixed order licence, expiry,
            // version.
            for (line in listOf("授权码：" + profile.licenseCode, "到期时间：" + profile.expireTime, "版本：" + profile.appVersion)) {
                Text(text = line, modifier = Modifier.padding(vertical = 4.dp), color = Color.White, fontSize = 14.sp)
            }
        }
    }
}
