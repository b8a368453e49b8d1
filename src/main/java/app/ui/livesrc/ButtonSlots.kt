/*
 * Creates the three label lambdas once, so removeLabel, importLabel and confirmLabel give every
 * caller the same objects.
 */
package app.ui.livesrc

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The labels of the media library's remove, import and confirm buttons. */
class ButtonSlots private constructor() {
    private val remove: @Composable RowScope.() -> Unit = { Text("移除") }
    private val import: @Composable RowScope.() -> Unit = { Text("导入") }
    private val confirm: @Composable RowScope.() -> Unit = { Text("确定") }

    fun removeLabel() = remove
    fun importLabel() = import
    fun confirmLabel() = confirm

    companion object {
        /**
         * The sole instance, since the constructor is private.
         */
        val instance = ButtonSlots()
    }
}
