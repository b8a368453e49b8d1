package app.ui.livesrc

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import app.theme.AppColors
import app.viewmodel.SourceImportViewModel
import coil3.compose.rememberAsyncImagePainter
import com.quavario.omegastudio.R

/**
 * Full-screen dialog listing available media source items for import.
 * Supports document file picking (MP4/MOV/TS), directory tree selection
 * (audio), and image picking (JPEG/PNG/GIF). Provides a LazyColumn list
 * with selection icons, an import progress dialog, and action buttons.
 *
 * @param mediaType media type code (10=video, 20=audio, 30/40=image)
 * @param multiple whether multi-selection is supported
 * @param onResult callback with (status code, selected paths)
 * @param sourceViewModel media import ViewModel
 */
@Composable
fun LiveSrcRepoRouteScreen(
    mediaType: Int = 0,
    multiple: Boolean = false,
    onResult: (Int, List<String>) -> Unit = { _, _ -> },
    sourceViewModel: SourceImportViewModel = viewModel()
) {
    val context = LocalContext.current
    // These two states are remembered across recompositions and shared with the list builder,
    // which sets them when an audio thumbnail is tapped.
    val errorText = remember { mutableStateOf("") }
    val showError = remember { mutableStateOf(false) }
    // Set media type
    sourceViewModel.updateMediaType(mediaType)
    // OpenMultipleDocuments hands back an empty list when the user cancels. The import call still
    // runs, with no URIs.
    val documentsLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        importUris(sourceViewModel, uris)
    }
    val treeLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        onTreePicked(sourceViewModel, uri)
    }
    // Shows ViewModel messages as toasts
    LaunchedEffect(Unit) {
        // Keyed on Unit, this collector starts once and keeps running for as long as the dialog
        // stays in composition. Events emitted before it starts are not shown here.
        sourceViewModel.events.collect { event ->
            when (event) {
                is SourceImportViewModel.UiEvent.ImportMessage -> {
                    Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    // The effect restarts whenever lastRefresh changes, cancelling any load still in flight and
    // reloading the local files. It also loads once on first composition.
    LaunchedEffect(sourceViewModel.lastRefresh.longValue) {
        sourceViewModel.loadLocalSrcFiles()
    }
    // Back press or an outside tap reports status 0 with an empty list, the same result as the
    // close button.
    Dialog(
        onDismissRequest = { notifyCancelled(onResult) },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        // The preview dialog is composed inside the outer dialog. It stays up until clearError
        // resets showError.
        if (showError.value) {
            MessageDialog(errorText.value) { clearError(showError) }
        }
        // The progress dialog follows the ViewModel's mediaTypeState, not the mediaType parameter.
        // While that value is 10, this dialog cannot be dismissed by back press or outside tap,
        // and it covers the list until the state changes.
        if (sourceViewModel.mediaTypeState.intValue == 10) {
            Dialog(
                onDismissRequest = { noOp() },
                properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
            ) {
                Box(
                    modifier = Modifier
                        .size(280.dp, 210.dp)
                        .padding(20.dp)
                        .background(AppColors.purpleMid, RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(text = "正在导入素材,请稍候...", color = Color.White, fontSize = 16.sp, maxLines = 1)
                        Spacer(Modifier.size(10.dp))
                        // progressText is read on every recomposition, so the line updates
                        // whenever that value changes.
                        Text(text = "进度" + sourceViewModel.progressText, color = Color.White, fontSize = 12.sp, maxLines = 1)
                    }
                }
            }
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(AppColors.dullPurple)
                .padding(8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxSize().align(Alignment.Center),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Dialog header
                Row(
                    modifier = Modifier.fillMaxWidth().height(60.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weighted title box takes all the width left over after the 40dp close
                    // button.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        Text(text = sourceViewModel.selectPrompt(), color = Color.White, fontSize = 20.sp)
                    }
                    Box(
                        modifier = Modifier.size(40.dp).clip(CircleShape).clickable { cancelResult(onResult) },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(imageVector = Icons.Default.Close, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White)
                    }
                }
                // Item list
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // Each entry in viewModel.items becomes one 60dp row.
                    repoItemList(sourceViewModel, mediaType, multiple, errorText, showError)
                }
                // Bottom button bar
                Box(modifier = Modifier.fillMaxWidth().height(60.dp), contentAlignment = Alignment.TopStart) {
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.SpaceAround,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Both the remove button and the confirm button appear only while at least
                        // one id is selected.
                        if (sourceViewModel.selectedIds.size > 0) {
                            Button(
                                onClick = { removeSelectedItems(sourceViewModel) },
                                modifier = Modifier.padding(4.dp),
                                shape = RoundedCornerShape(2.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = AppColors.grey, contentColor = Color.White),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                                content = ButtonSlots.instance.removeLabel()
                            )
                        }
                        Button(
                            onClick = { launchPicker(mediaType, documentsLauncher, treeLauncher) },
                            modifier = Modifier.padding(4.dp),
                            shape = RoundedCornerShape(2.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = AppColors.grey, contentColor = Color.White),
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                            content = ButtonSlots.instance.importLabel()
                        )
                        if (sourceViewModel.selectedIds.size > 0) {
                            Button(
                                onClick = { confirmSelection(sourceViewModel, onResult) },
                                modifier = Modifier.padding(4.dp),
                                shape = RoundedCornerShape(2.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = AppColors.grey, contentColor = Color.White),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                                content = ButtonSlots.instance.confirmLabel()
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds the item list.
 *
 * Renders each entry of [SourceImportViewModel.items] with a thumbnail,
 * title and description, followed by a selection icon: items with status
 * 40 show a non-clickable icon, selected items are deselected on click,
 * and unselected items are selected on click (clearing the selection
 * first unless [multiple] is set). For audio (type 20) the thumbnail
 * opens the preview for the item's path.
 */
private fun LazyListScope.repoItemList(
    viewModel: SourceImportViewModel,
    mediaType: Int,
    multiple: Boolean,
    errorText: MutableState<String>,
    showError: MutableState<Boolean>
) {
    items(viewModel.items) { item ->
        Box(
            modifier = Modifier.fillMaxWidth().height(60.dp).padding(10.dp, 2.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                if (mediaType == 20) {
                    Image(
                        painter = painterResource(R.drawable.ic_audio),
                        contentDescription = null,
                        modifier = Modifier.size(50.dp).clickable {
                            // Tapping an audio thumbnail puts the item's path into errorText and
                            // opens MessageDialog. That reuses the same state pair that the
                            // preview dialog reads.
                            errorText.value = item.path
                            showError.value = true
                        },
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Image(
                        painter = rememberAsyncImagePainter(item.thumbImagePath),
                        contentDescription = null,
                        modifier = Modifier.size(50.dp),
                        contentScale = ContentScale.Crop
                    )
                }
                Spacer(Modifier.width(16.dp))
                // Item title and description
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(text = item.title, modifier = Modifier.height(32.dp), color = Color.White, fontSize = 16.sp, maxLines = 1)
                        Text(text = item.description, color = Color.LightGray, fontSize = 12.sp, maxLines = 1)
                    }
                }
                Spacer(Modifier.width(16.dp))
                // Items with status 40 always show a grey check and are not clickable. This click
                // path never adds them to selectedIds.
                if (item.status == 40) {
                    Icon(painter = painterResource(R.drawable.ic_checked), contentDescription = null, modifier = Modifier.size(36.dp), tint = Color.Gray)
                } else if (viewModel.selectedIds.contains(item.id)) {
                    Icon(painter = painterResource(R.drawable.ic_checked), contentDescription = null, modifier = Modifier.size(36.dp).clickable { viewModel.selectedIds.remove(item.id) }, tint = AppColors.grey)
                } else {
                    Icon(painter = painterResource(R.drawable.ic_unchecked), contentDescription = null, modifier = Modifier.size(36.dp).clickable {
                        // In single-select mode the set is emptied before the add, so clicking
                        // here never leaves more than one id selected.
                        if (!multiple) viewModel.selectedIds.clear()
                        viewModel.selectedIds.add(item.id)
                    }, tint = Color.Gray)
                }
            }
        }
    }
}

/** Hides the preview dialog by resetting its show flag */
private fun clearError(showError: MutableState<Boolean>) { showError.value = false }

/** No-op dismiss handler for the media import progress dialog */
private fun noOp() { /* No-op */ }

/** Removes the selected items via the ViewModel */
private fun removeSelectedItems(viewModel: SourceImportViewModel) {
    // This acts on whatever is currently in selectedIds.
    viewModel.removeSelected()
}

/**
 * Launches the appropriate file picker based on the media type
 *
 * Type 10: selects video documents (MP4/MOV/TS)
 * Type 20: selects a directory tree
 * Type 30/40: selects image documents (JPEG/PNG/GIF)
 */
private fun launchPicker(
    mediaType: Int,
    documentsLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    treeLauncher: ManagedActivityResultLauncher<Uri?, Uri?>
) {
    when (mediaType) {
        // These MIME types only filter the picker. A media type other than 10, 20, 30 or 40
        // launches no picker at all.
        10 -> documentsLauncher.launch(arrayOf("video/mp4", "video/mov", "video/ts"))
        // A null argument opens the tree picker with no starting location.
        20 -> treeLauncher.launch(null)
        30, 40 -> documentsLauncher.launch(arrayOf("image/jpeg", "image/jpg", "image/png", "image/gif"))
    }
}

/**
 * Confirms the selection and returns the picked paths
 *
 * Extracts all paths for selected items, clears the selection set,
 * and invokes the result callback with status 200.
 */
private fun confirmSelection(viewModel: SourceImportViewModel, onResult: (Int, List<String>) -> Unit) {
    // Paths come back in the order of items, not the order they were picked. A selected id with no
    // matching entry in items is dropped silently.
    val selectedPaths = viewModel.items.filter { viewModel.selectedIds.contains(it.id) }.map { it.path }
    // The selection is cleared before the callback runs, so if the dialog is shown again it starts
    // with nothing selected.
    viewModel.selectedIds.clear()
    // Status 200 means confirmed. The list may be empty if none of the selected ids match an item.
    onResult(200, selectedPaths)
}

/** Invokes the result callback with status 0 and no files */
private fun cancelResult(onResult: (Int, List<String>) -> Unit) {
    // Status 0 with an empty list means the user closed the dialog without choosing.
    onResult(0, emptyList())
}

/**
 * Notifies the caller that the dialog was cancelled
 *
 * Invoked when the dialog is dismissed by back press or outside tap.
 * Equivalent to [cancelResult] but triggered by a different event.
 */
private fun notifyCancelled(onResult: (Int, List<String>) -> Unit) {
    onResult(0, emptyList())
}

/**
 * Imports multiple document URIs via the ViewModel.
 *
 * @param sourceViewModel media import ViewModel
 * @param uriList list of document URIs to import
 */
private fun importUris(sourceViewModel: SourceImportViewModel, uriList: List<Uri>) {
    sourceViewModel.importSrcUriList(uriList)
}

/**
 * Handles directory tree selection result.
 *
 * @param sourceViewModel media import ViewModel
 * @param treeUri selected directory Uri, or null if cancelled
 */
private fun onTreePicked(sourceViewModel: SourceImportViewModel, treeUri: Uri?) {
    // The tree picker returns null on cancel, and in that case nothing is imported.
    if (treeUri != null) {
        // Only files with these three extensions are passed to the import for the chosen
        // directory.
        sourceViewModel.importSrcUri(treeUri, listOf("mp3", "aac", "wav"))
    }
}

/**
 * Media import dialog composable.
 * Uses ViewModel internally to manage data - LiveSrcRepoRoute only needs to pass parameters.
 *
 * @param mediaType Media type
 * @param multiSelect Allow multiple selection
 * @param onResult Callback function
 */
@Composable
fun LiveSrcRepoRoute(
    mediaType: Int,
    multiSelect: Boolean,
    onResult: (Int, List<String>) -> Unit
) { LiveSrcRepoRouteScreen(mediaType, multiSelect, onResult) }
