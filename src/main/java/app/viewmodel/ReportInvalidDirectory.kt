/*
 * Same steps as the other failure reporters: zero progress, mediaTypeState reset, then one import
 * message.
 */
package app.viewmodel

suspend fun SourceImportViewModel.reportInvalidDirectory() {
    mediaTypeState.intValue = 20
    progress.floatValue = 0f
    mutableEvents.emit(
        SourceImportViewModel.UiEvent.ImportMessage("\u8bf7\u9009\u62e9\u4e00\u4e2a\u6709\u6548\u7684\u76ee\u5f55!"),
    )
}
