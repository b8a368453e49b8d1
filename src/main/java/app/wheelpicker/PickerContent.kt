/*
 * Lets a wheel row's display draw the item at an index while reading the picker's state.
 */
package app.wheelpicker

import androidx.compose.runtime.Composable

interface PickerContent : StateHolder {
    @Composable
    fun Content(index: Int)
}
