/*
 * Draws the settings sheet's tab bar from a list of page nodes, each tab showing an icon above its
 * title. scrollableBottomBar builds one SettingPageItem holding the current page index, and
 * LazyRow invokes it for each index. A tap only reports its index through onPageSelected. The
 * highlight moves only after the caller recomposes with a new currentPage, because the item never
 * changes selectedIndex itself.
 */
package app.ui.livesrc

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quavario.omegastudio.model.LiveSettingPageNode

/**
 * selectedIndex and the colours are fixed at construction, so scrollableBottomBar builds a new
 * item on each recomposition to reflect a new current page.
 */
class SettingPageItem(
    private val list: List<LiveSettingPageNode>,
    private val onClick: (Int) -> Unit,
    private val selectedIndex: Int,
    private val selectedColor: Color,
    private val unselectedColor: Color
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Throws if index is outside list; items(nodes.size) keeps it in range.
        val item = list[index]
        // The 5dp and 10dp padding sits inside the 60x80 size, leaving a 50x60 area. Because
        // clickable comes after padding, taps register only in that inner area, while the rounded
        // clip shapes the full box.
        Box(modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .width(60.dp)
            .height(80.dp)
            .padding(horizontal = 5.dp, vertical = 10.dp)
            .clickable { onClick(index) },
            contentAlignment = Alignment.Center
        ) {
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                // The icon and the text use the same index test, so they always share a colour. A
                // currentPage that matches no index leaves every tab in unselectedColor.
                Icon(
                    item.icon,
                    item.title,
                    modifier = Modifier.size(24.dp),
                    tint = if (index == selectedIndex) selectedColor else unselectedColor
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    item.title,
                    fontSize = 14.sp,
                    color = if (index == selectedIndex) selectedColor else unselectedColor
                )
            }
        }
    }
}

/**
 * The settings sheet's tab bar: one SettingPageItem per page node, the current page in
 * selectedColor, scrolling sideways when the tabs don't fit.
 */
@Composable
fun scrollableBottomBar(
    nodes: List<LiveSettingPageNode>,
    currentPage: Int,
    onPageSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color,
    selectedColor: Color,
    unselectedColor: Color
) {
    val item = SettingPageItem(nodes, onPageSelected, currentPage, selectedColor, unselectedColor)
    // Center arrangement groups the tabs in the middle when they fit; when they don't, the row
    // scrolls sideways.
    LazyRow(
        modifier = modifier.fillMaxWidth().background(containerColor),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        items(nodes.size) { index -> item(this, index) }
    }
}
