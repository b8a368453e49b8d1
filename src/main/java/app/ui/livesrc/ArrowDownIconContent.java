package app.ui.livesrc;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.KeyboardArrowDownKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.graphics.Color;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Stateless body of the shared arrow-down icon lambda; one INSTANCE serves all uses.
 */
public final class ArrowDownIconContent implements Function2<Composer, Integer, Unit> {
    public static final ArrowDownIconContent INSTANCE = new ArrowDownIconContent();

    @Override
    public Unit invoke(Composer composer, Integer changed) {
        invoke(composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int changed) {
        // Skip when nothing changed and the composer allows skipping.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(230864553, changed, -1, "com.quavario.omegastudio.ui.feature.ComposableSingletons$LiveSrcSettingRouteKt.lambda-1.<anonymous> (LiveSrcSettingRoute.kt:79)");
        }
        // Null modifier with default mask 4 lets Icon use its own modifier; uses the same content
        // description string as the close icon.
        IconKt.Icon_ww6aTOc(KeyboardArrowDownKt.getKeyboardArrowDown(Icons.INSTANCE.getDefault()), "关闭", null, Color.Companion.getWhite_0d7_KjU(), composer, 3120, 4);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
