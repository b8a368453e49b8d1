/*
 * Renders one folder entry of a lazy list as a square tile. The tile shows a folder image and the
 * folder title, a dark bar with the number of files in the folder, and a small delete button in
 * the top-right corner. One instance holds the folder list and the shared states, and invoke is
 * called once per item with that item's index. Tapping the bar runs PathSelectAction with the node
 * and both states. Tapping the corner button runs ItemDeleteAction with the view model and the
 * node.
 */
package app.ui.livesrc

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.theme.AppColors
import app.viewmodel.LiveAudioViewModel
import com.quavario.omegastudio.R
import com.quavario.omegastudio.model.LiveMediaAudioFolderNode

/**
 * Draws one 100 dp folder tile. It does not read pathState or dialogVisible itself; it only passes
 * them to the click action.
 */
internal class AudioFolderItemContent(
    private val files: List<LiveMediaAudioFolderNode>,
    private val viewModel: LiveAudioViewModel,
    private val pathState: MutableState<String>,
    private val dialogVisible: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid position in files; an out-of-range index makes this lookup throw
        // IndexOutOfBoundsException.
        val node = files[index]
        // The children of this Box are stacked, and later ones draw on top of earlier ones; the
        // default center alignment places the count bar over the middle of the tile.
        Box(
            Modifier.size(100.dp).clip(shape = RoundedCornerShape(4.dp)).background(AppColors.purpleMid),
            contentAlignment = Alignment.Center,
        ) {
            // The 6 dp horizontal padding leaves 88 dp of width for the title, which is kept to
            // one line with an ellipsis.
            Box(Modifier.fillMaxSize().padding(horizontal = 6.dp, vertical = 0.dp), contentAlignment = Alignment.Center) {
                // The 50 dp image, the 10 dp spacer and the title line are stacked and centered
                // vertically as one group.
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Image(
                        painter = painterResource(R.drawable.folder),
                        contentDescription = null,
                        modifier = Modifier.height(50.dp).width(50.dp),
                        contentScale = ContentScale.Fit,
                    )
                    Spacer(Modifier.size(10.dp))
                    Text(
                        text = node.title,
                        color = Color.White,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // The padding comes after the background, so the dark fill covers the full 90 dp
            // width; because clickable comes after the padding, the tap area is the inner 70 by 30
            // dp region.
            Box(
                modifier = Modifier.width(90.dp).height(30.dp)
                    .background(Color.Black.copy(alpha = 0.7f))
                    .padding(horizontal = 10.dp, vertical = 0.dp)
                    .clickable(onClick = PathSelectAction(pathState, node, dialogVisible)),
                contentAlignment = Alignment.Center,
            ) {
                // The label is the size of the folder's fileList followed by a fixed suffix; a
                // folder holding 3 files shows "3个".
                Text(
                    text = "${node.fileList.size}个",
                    color = Color.White,
                    fontSize = 10.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // align(TopEnd) overrides the parent's center alignment; only the top-end and
            // bottom-start corners are rounded, and the 4 dp top-end corner matches the outer
            // clip.
            Box(
                Modifier.size(20.dp).align(Alignment.TopEnd)
                    .background(
                        Color.Black.copy(alpha = 0.6f),
                        shape = RoundedCornerShape(topStart = 0.dp, topEnd = 4.dp, bottomEnd = 0.dp, bottomStart = 4.dp),
                    )
                    .clickable(onClick = ItemDeleteAction(viewModel, node)),
                contentAlignment = Alignment.Center,
            ) {
                // A 10 dp icon sits inside a 20 dp tap target and has no content description.
                Icon(ImageVector.vectorResource(R.drawable.ic_delete), null, Modifier.size(10.dp), Color.White)
            }
        }
    }
}
