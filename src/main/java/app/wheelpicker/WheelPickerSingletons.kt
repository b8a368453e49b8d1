package app.wheelpicker

import androidx.compose.runtime.Composable

internal object WheelPickerSingletons {
  /**
   * Each lambda is created once here, so callers passing it get the same instance across
   * recompositions.
   */
  val wheelPickerLambda1: @Composable (() -> Unit) =
      @Composable { DefaultFocus() }

  val wheelPickerLambda2: @Composable (PickerContent.(Int) -> Unit) =
      @Composable { DefaultDisplay(this, it) }

  val wheelPickerLambda3: @Composable (() -> Unit) =
      @Composable { AlternateFocus() }

  val wheelPickerLambda4: @Composable (PickerContent.(Int) -> Unit) =
      @Composable { DefaultDisplay(this, it) }

  val wheelPickerLambda5: @Composable () -> Unit =
      @Composable {  }

  /**
   * Draws nothing.
   */
  val wheelPickerLambda6: @Composable (StateHolder.(Int) -> Unit) =
      @Composable { it: Int ->
  }
}
