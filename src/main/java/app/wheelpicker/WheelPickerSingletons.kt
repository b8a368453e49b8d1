/*
 * Holds shared composable lambdas that serve as defaults or no-op placeholders for picker focus
 * and item rendering. Keeping single instances gives callers stable lambda identities.
 */
package app.wheelpicker

import androidx.compose.runtime.Composable

internal object WheelPickerSingletons {
  val defaultFocus: @Composable (() -> Unit) =
      @Composable { DefaultFocus() }

  val defaultDisplay: @Composable (PickerContent.(Int) -> Unit) =
      @Composable { DefaultDisplay(this, it) }

  val alternateFocus: @Composable (() -> Unit) =
      @Composable { AlternateFocus() }

  /**
   * Same body as defaultDisplay, but a separate lambda instance.
   */
  val secondDefaultDisplay: @Composable (PickerContent.(Int) -> Unit) =
      @Composable { DefaultDisplay(this, it) }

  val emptyFocus: @Composable () -> Unit =
      @Composable {  }

  /**
   * Draws nothing for any index; it is the initial value of WheelPickerDisplayImpl.content.
   */
  val emptyContent: @Composable (StateHolder.(Int) -> Unit) =
      @Composable { it: Int ->
  }
}
