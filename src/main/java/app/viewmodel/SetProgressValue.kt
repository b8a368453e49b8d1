/*
 * Writes the given value straight into progress with no clamping or range check.
 */
package app.viewmodel

suspend fun SourceImportViewModel.setProgressValue(value: Float) {
    progress.floatValue = value
}
