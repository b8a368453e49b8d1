/*
 * Zeroes progress, sets mediaTypeState as resetImportState does, then emits one import message to
 * event collectors.
 */
package app.viewmodel

suspend fun SourceImportViewModel.reportCreateDirFailure() {
    mediaTypeState.intValue = 20
    progress.floatValue = 0f
    mutableEvents.emit(
        SourceImportViewModel.UiEvent.ImportMessage("\u521b\u5efa\u7d20\u6750\u76ee\u5f55\u5931\u8d25,\u8bf7\u68c0\u67e5\u6743\u9650!"),
    )
}
