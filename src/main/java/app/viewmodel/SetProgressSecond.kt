/*
 * Writes the given value into the view model's progress float state.
 */
package app.viewmodel

class SetProgressSecond(
    private val vm: SourceImportViewModel,
    private val value: Float,
) {
    suspend fun run() {
        vm.progress.floatValue = value
    }
}
