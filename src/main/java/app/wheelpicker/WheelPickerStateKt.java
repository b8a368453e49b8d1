/*
 * Creates or restores a WheelPickerState that survives recreation through the state class's Saver.
 * A remembered initializer builds the state from initialIndex, and rememberSaveable runs it only
 * when it has no value to keep or restore.
 */
package app.wheelpicker;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.saveable.RememberSaveableKt;
import androidx.compose.runtime.saveable.Saver;

import kotlin.jvm.functions.Function0;

public abstract class WheelPickerStateKt {
    public static final WheelPickerState rememberWheelPickerState(int initialIndex, Composer composer, int changed, int defaults) {
        composer.startReplaceGroup(1683510670);
        // Bit 0 of defaults set means the caller omitted initialIndex, so it falls back to 0.
        if ((defaults & 1) != 0) {
            initialIndex = 0;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1683510670, changed, -1, "com.quavario.omegastudio.ui.component.WheelPicker.rememberFWheelPickerState (WheelPickerState.kt:23)");
        }
        // With no inputs, rememberSaveable keeps the state it first created or restored even if
        // initialIndex changes later. Only the initializer lambda is refreshed.
        Object[] inputs = new Object[0];
        Saver<WheelPickerState, ?> saver = WheelPickerState.Companion.getSaver();
        composer.startReplaceGroup(1353863766);
        // Recreate the initializer when initialIndex differs from the last composition.
        boolean invalid = (((changed & 14) ^ 6) > 4 && composer.changed(initialIndex)) || (changed & 6) == 4;
        Object remembered = composer.rememberedValue();
        if (invalid || remembered == Composer.Companion.getEmpty()) {
            // Copies the parameter into a final local so the anonymous Function0 can capture it.
            final int index = initialIndex;
            remembered = new Function0() {
                @Override
                public final Object invoke() {
                    return WheelPickerStateKt.createState(index);
                }
            };
            composer.updateRememberedValue(remembered);
        }
        composer.endReplaceGroup();
        // Mask 4 is bit 2, so the third argument, the null key, takes its default.
        WheelPickerState wheelPickerState = (WheelPickerState) RememberSaveableKt.rememberSaveable(inputs, saver, (String) null, (Function0<WheelPickerState>) remembered, composer, 0, 4);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        // Closes the outer replace group opened at entry, which keeps the start and end calls
        // balanced on the single return path.
        composer.endReplaceGroup();
        return wheelPickerState;
    }

    public static final WheelPickerState createState(int initialIndex) {
        return new WheelPickerState(initialIndex);
    }
}
