package app.wheelpicker;

import androidx.compose.runtime.Composer;

/**
 * A StateHolder that can also compose one item per index.
 */
public interface PickerContent extends StateHolder {
    void Content(int index, Composer composer, int changed);
}
