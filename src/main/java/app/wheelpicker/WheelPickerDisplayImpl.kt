/*
 * Renders one picker item by passing itself and the index to a replaceable composable lambda.
 * Because content is Compose state, assigning it recomposes every item drawn through Content.
 */
package app.wheelpicker

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class WheelPickerDisplayImpl(override val state: WheelPickerState) : PickerContent {
  var content by mutableStateOf(WheelPickerSingletons.emptyContent)

  @Composable
  override fun Content(index: Int) {
    content(this, index)
  }
}
