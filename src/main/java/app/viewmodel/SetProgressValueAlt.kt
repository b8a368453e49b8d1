/*
 * Private copy of setProgressValue, callable only within this file; writes the value unchanged.
 */
package app.viewmodel

private suspend fun SourceImportViewModel.setProgressValueAlt(value: Float) {
    progress.floatValue = value
}
