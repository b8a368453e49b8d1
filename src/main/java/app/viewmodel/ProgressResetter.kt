/*
 * Writes fixed values into the view model's progress and media-type states, then touches its
 * refresh time.
 */
package app.viewmodel

/**
 * 重置进度与媒体类型状态并刷新时间。
 */
class ProgressResetter(private val viewModel: SourceImportViewModel) {
    fun reset() = viewModel.run {
        progress.floatValue = 1f
        mediaTypeState.intValue = 20
        touchRefreshTime()
    }
}
