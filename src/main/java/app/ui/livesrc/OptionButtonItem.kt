/*
 * Draws a horizontal row of option buttons whose selection lives in a SnapshotStateList owned by
 * the caller. checkBoxPanel builds one OptionButtonItem, and LazyRow calls it once per index. A
 * tap changes selectedIds in place, which makes every button redraw its border. The callback then
 * gets a copy of the list.
 */
package app.ui.livesrc

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.AppColors
import com.quavario.omegastudio.model.LiveButtonOption

/**
 * Keeps no selection of its own: every read and write goes to selectedIds, so the caller must keep
 * and pass the same list for the selection to survive recomposition.
 */
class OptionButtonItem(
    private val options: List<LiveButtonOption>,
    private val selectedIds: SnapshotStateList<String>,
    private val minSelected: Int, // 最少选中数量
    private val allowMultiple: Boolean, // 是否允许多选
    private val onSelectionChanged: (List<String>) -> Unit // 选中项回调
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Throws if index is outside options; checkBoxPanel keeps it in range by requesting
        // options.size items.
        val option =  options[index]
        // The border is grey when the option is selected; otherwise it matches the background, so
        // no outline shows.
        Box(
            modifier = Modifier
                .clickable {
                    // A deselect is refused if it would drop below minSelected. In single mode
                    // with [a] chosen, tapping a tests 1 > 1, which is false, so a stays. In multi
                    // mode the same tap tests 1 > 0, which empties the list.
                    if (selectedIds.contains(option.id)) {
                        // 如果已经选中，检查是否可以取消选择
                        if (selectedIds.size > minSelected) {
                            selectedIds.remove(option.id)
                        }
                    } else {
                        // 如果未选中，单选时先清空已选项
                        if (!allowMultiple) {
                            // In single mode with [a] chosen, tapping b clears the list and adds
                            // b, leaving [b].
                            selectedIds.clear()
                        }
                        // The id is added only when absent, so taps never duplicate an id. The
                        // callback below fires on every tap, even a refused deselect that changed
                        // nothing.
                        selectedIds.add(option.id)
                    }
                    // 调用回调
                    onSelectionChanged(selectedIds.toList())
                }
                .clip(RoundedCornerShape(4.dp))
                .background(AppColors.purpleMid)
                .border(2.dp, if (selectedIds.contains(option.id)) AppColors.grey else AppColors.purpleMid, RoundedCornerShape(4.dp))
                .defaultMinSize(80.dp, 40.dp)
                .padding(10.dp),
            contentAlignment = Alignment.Center
        ) {
            // The title takes precedence; the icon appears only when the title is empty.
            if (option.title.isNotEmpty()) {
                Text(
                    text = option.title,
                    color = Color.White,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            } else {
                Icon(option.icon, contentDescription = option.title, modifier = Modifier.size(18.dp), tint = Color.White)
            }
        }
    }

}

/**
 * A row of option buttons sharing one selection, used by the output, filter, device and audio
 * pages. With allowMultiple false a tap replaces the selection and one option stays chosen; with
 * it true each option toggles on its own.
 */
@Composable
fun checkBoxPanel(
    modifier: Modifier = Modifier,
    options: List<LiveButtonOption>,
    selectedIds: SnapshotStateList<String>,
    onSelectionChanged: (List<String>) -> Unit,
    allowMultiple: Boolean
) {
    // minSelected follows the mode: 0 when allowMultiple is true, so every option can be cleared;
    // 1 when false, so one option stays chosen once any has been picked.
    val item = OptionButtonItem(options, selectedIds, if (allowMultiple) 0 else 1, allowMultiple, onSelectionChanged)
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        items(options.size) { index -> item(this, index) }
    }
}
