package app.wheelpicker;

/**
 * Exposes a WheelPickerState to callers needing only the state.
 */
public interface StateHolder {
    WheelPickerState getState();
}
