/*
 * Emits a fixed import-complete message on the view model's event flow.
 */
package app.viewmodel

class EmitImportDoneEvent(
    private val vm: SourceImportViewModel,
) {
    suspend fun run() {
        vm.mutableEvents.emit(SourceImportViewModel.UiEvent.ImportMessage("素材导入完成!"))
    }
}
