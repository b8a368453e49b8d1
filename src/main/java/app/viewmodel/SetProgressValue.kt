package app.viewmodel

/**
 * No clamping, so any Float, even out of range, is stored as given.
 */
private suspend fun SourceImportViewModel.setProgressValue(value: Float) {
    progress.floatValue = value
}
