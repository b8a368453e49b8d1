/*
 * Emits an exception's message as an ImportMessage event on the view model's event stream.
 */
package app.viewmodel

/**
 * 发送素材导入错误提示。
 */
class ImportErrorEmitter(private val viewModel: SourceImportViewModel, private val exception: Exception) {
    suspend fun emit() = viewModel.run { mutableEvents.emit(SourceImportViewModel.UiEvent.ImportMessage("素材导入错误:${exception.message}")) }
}
