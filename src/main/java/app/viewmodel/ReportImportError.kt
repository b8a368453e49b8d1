/*
 * Emits one import message ending with the exception message, leaving progress and mediaTypeState
 * untouched.
 */
package app.viewmodel

suspend fun SourceImportViewModel.reportImportError(e: Exception) {
    mutableEvents.emit(
        SourceImportViewModel.UiEvent.ImportMessage(
            "\u7d20\u6750\u5bfc\u5165\u9519\u8bef:${e.message}",
        ),
    )
}
