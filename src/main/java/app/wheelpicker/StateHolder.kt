/*
 * Exposes the WheelPickerState whose currentIndex tells rows which one sits at the centre.
 */
package app.wheelpicker

interface StateHolder {
    val state: WheelPickerState
}
