package app.ui.livesrc

import android.content.Context
import android.widget.Toast
import app.viewmodel.LiveAudioViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each emitted string, and each ShowToast event, as a short Toast on the collecting
 * coroutine's thread; any other UiEvent passes through with no effect. Toasts need a thread with a
 * Looper, so collect this on the main dispatcher.
 */
class ToastCollector<T>(private val context: Context) : FlowCollector<T> {
    suspend fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    override suspend fun emit(value: T) {
        when (value) {
            is String -> showToast(value)
            is LiveAudioViewModel.UiEvent.ShowToast -> showToast(value.message)
        }
    }
}
