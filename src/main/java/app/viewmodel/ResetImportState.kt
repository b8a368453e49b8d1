/*
 * Sets progress full (1f), unlike the failure reporters' zero, resets mediaTypeState, then touches
 * refresh time.
 */
package app.viewmodel

suspend fun SourceImportViewModel.resetImportState() {
    progress.floatValue = 1f
    mediaTypeState.intValue = 20
    touchRefreshTime()
}
