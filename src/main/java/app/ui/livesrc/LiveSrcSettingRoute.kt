/*
 * Shows a full-width dialog with a dismiss button above a six-page settings pager whose tabs sit
 * in a bottom bar. LiveSrcSettingRoute forwards to LiveSrcSettingScreen, which opens the Dialog
 * and places LiveSrcSettingBottomNavWithPager in a column aligned to the bottom of the window. The
 * pager and the bottom bar share one pager state: a tab tap animates the pager to that page, and
 * the bar is handed the pager's currentPage on each recomposition. Each page's content is a
 * composable lambda taken from LiveSrcSettingSingletons.
 */
package app.ui.livesrc

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.theme.AppColors
import com.quavario.omegastudio.R
import com.quavario.omegastudio.model.LiveSettingPageNode
import kotlinx.coroutines.launch

@Composable
fun LiveSrcSettingBottomNavWithPager() {

    // The list order fixes the page indices: index 0 is the source_a_settings page and index 5 the
    // cvb_settings page. Both the page number passed to onPageSelected and the pager's page
    // parameter refer to this order. Each singleton is cast to @Composable () -> Unit, and the
    // cast throws during composition if the stored value is not of that type.
    val items = listOf(
        LiveSettingPageNode(
            stringResource(R.string.source_a_settings),
            ImageVector.vectorResource(R.drawable.capb),
            LiveSrcSettingSingletons.bgRoute as @Composable () -> Unit
        ),
        LiveSettingPageNode(
            stringResource(R.string.missions_settings),
            ImageVector.vectorResource(R.drawable.capf),
            LiveSrcSettingSingletons.videoRoute as @Composable () -> Unit
        ),
        LiveSettingPageNode(
            stringResource(R.string.photography),
            ImageVector.vectorResource(R.drawable.cape),
            LiveSrcSettingSingletons.imageRoute as @Composable () -> Unit
        ),
        LiveSettingPageNode(
            stringResource(R.string.photo_studio),
            ImageVector.vectorResource(R.drawable.capc),
            LiveSrcSettingSingletons.deviceRoute as @Composable () -> Unit
        ),
        LiveSettingPageNode(
            stringResource(R.string.cnc_settings),
            ImageVector.vectorResource(R.drawable.capa),
            LiveSrcSettingSingletons.audioRoute as @Composable () -> Unit
        ),
        LiveSettingPageNode(
            stringResource(R.string.cvb_settings),
            ImageVector.vectorResource(R.drawable.capd),
            LiveSrcSettingSingletons.filterRoute as @Composable () -> Unit
        ),
    )

    // pageCount is a lambda, so the pager reads items.size when it needs it; with six entries the
    // valid pages are 0 through 5.
    val pagerState = rememberPagerState(pageCount = { items.size })
    // animateScrollToPage suspends, so the tab handler launches it in this composition-bound
    // scope; if the composable leaves composition, the scope is cancelled and so is any scroll
    // still running.
    val scope = rememberCoroutineScope()

    // The scaffold is fixed at 400.dp tall; the bottom bar takes part of that, and paddingValues
    // shrinks the pager so its pages are not drawn under the bar.
    Scaffold(
        modifier = Modifier.fillMaxWidth().height(400.dp),
        bottomBar = {
            scrollableBottomBar(
                nodes = items,
                currentPage = pagerState.currentPage,
                onPageSelected = { page ->
                    scope.launch { pagerState.animateScrollToPage(page) }
                },
                modifier = Modifier.drawBehind {
                    // Draw a dark gray line at the top
                    drawLine(
                        color = Color.DarkGray,
                        start = Offset(0f, 0f),
                        end = Offset(size.width, 0f),
                        strokeWidth = 2f
                    )
                },
                containerColor = AppColors.dullPurple,
                selectedColor = AppColors.grey,
                unselectedColor = Color.LightGray
            )
        },
        containerColor = AppColors.dullPurple,
        contentColor = Color.White
    ) { paddingValues ->
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) { page ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopCenter
            ) {
                // page always lies in 0 until items.size because the pager's count comes from the
                // same list, so this index stays in bounds.
                items[page].content()
            }
        }
    }

}

/**
 * Forwards the dismiss callback unchanged, so callers of the route and of the screen get the same
 * behaviour.
 */
@Composable
fun LiveSrcSettingRoute(onDismissRequest: () -> Unit) {
    LiveSrcSettingScreen(onDismissRequest)
}

@Composable
fun LiveSrcSettingScreen(onDismissRequest: () -> Unit) {


    // usePlatformDefaultWidth = false lets the content span the full window width instead of the
    // platform's default dialog width.
    Dialog (
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // Filling the dialog window gives the column below room to align at BottomCenter, so the
        // panel sits at the bottom of the screen.
        Box(modifier = Modifier
            .fillMaxSize(),
            contentAlignment = Alignment.TopStart) {

            Column (

                modifier = Modifier.fillMaxWidth()
                    .background(AppColors.dullPurple)
                    .padding(vertical = 10.dp)
                    .align(Alignment.BottomCenter)
                ,
                verticalArrangement = Arrangement.Top,horizontalAlignment = Alignment.CenterHorizontally
            ) {

                // The button calls the same onDismissRequest that the Dialog calls on back press
                // or outside tap, so the caller handles every way of closing in one place.
                IconButton(onClick = {
                    onDismissRequest()
                }, modifier = Modifier
                    .align (Alignment.CenterHorizontally)
                    .size(24.dp)) {
                    (LiveSrcSettingSingletons.arrowDownIcon as @Composable () -> Unit)()
                }

                // wrapContentHeight lets the 400.dp scaffold inside set this box's height.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight(),
                    contentAlignment = Alignment.TopStart) {
                    LiveSrcSettingBottomNavWithPager()
                }
            }
        }

    }
}
