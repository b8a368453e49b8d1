/*
 * Zeroes progress and sets mediaTypeState like resetImportState before emitting one import
 * message.
 */
package app.viewmodel

suspend fun SourceImportViewModel.reportInvalidAudioFolder() {
    mediaTypeState.intValue = 20
    progress.floatValue = 0f
    mutableEvents.emit(
        SourceImportViewModel.UiEvent.ImportMessage("\u8bf7\u9009\u62e9\u4e00\u4e2a\u6709\u6548\u7684\u97f3\u9891\u6587\u4ef6\u5939!"),
    )
}
