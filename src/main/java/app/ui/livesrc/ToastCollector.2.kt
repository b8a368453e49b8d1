package app.ui.livesrc

import app.viewmodel.LiveAudioViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Only ShowToast events are acted on; any other UiEvent passes through with no effect.
 */
class ToastCollector(private val context: android.content.Context) : FlowCollector<LiveAudioViewModel.UiEvent> {
    override suspend fun emit(value: LiveAudioViewModel.UiEvent) {
        when (value) {
            is LiveAudioViewModel.UiEvent.ShowToast -> {
                // Toasts need a thread with a Looper, so collect this on the main dispatcher.
                android.widget.Toast.makeText(context, value.message, android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }
}
