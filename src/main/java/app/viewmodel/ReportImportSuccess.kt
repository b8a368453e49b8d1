/*
 * Emits one import message and, unlike the failure reporters, changes no state.
 */
package app.viewmodel

suspend fun SourceImportViewModel.reportImportSuccess() {
    mutableEvents.emit(
        SourceImportViewModel.UiEvent.ImportMessage("\u7d20\u6750\u5bfc\u5165\u5b8c\u6210!"),
    )
}
