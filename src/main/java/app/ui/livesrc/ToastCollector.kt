package app.ui.livesrc

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each emitted string as a short Toast, on the collecting coroutine's thread.
 */
class ToastCollector(private val context: Context) : FlowCollector<String> {
    suspend fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    override suspend fun emit(value: String) {
        showToast(value)
    }
}
