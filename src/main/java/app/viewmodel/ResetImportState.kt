package app.viewmodel

/**
 * Sets progress to full (1f), unlike the failure paths, which zero it.
 */
private suspend fun SourceImportViewModel.resetImportState() {
    progress.floatValue = 1f
    mediaType.intValue = 20
    refreshMaterials()
}
