/*
 * Clears progress and resets mediaTypeState before emitting the message, so collectors already see
 * the state.
 */
package app.viewmodel

suspend fun SourceImportViewModel.reportOpenDirFailure() {
    mediaTypeState.intValue = 20
    progress.floatValue = 0f
    mutableEvents.emit(
        SourceImportViewModel.UiEvent.ImportMessage("\u6253\u5f00\u76ee\u5f55\u9009\u62e9\u5931\u8d25,\u8bf7\u68c0\u67e5\u6743\u9650!"),
    )
}
