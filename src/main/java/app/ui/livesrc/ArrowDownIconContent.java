package app.ui.livesrc;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.KeyboardArrowDownKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.graphics.vector.ImageVector;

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
        // description string as the close icon. Kotlin names Icon Icon-ww6aTOc, which Java cannot
        // spell, so it is called by name.
        try {
            IconKt.class.getMethod("Icon-ww6aTOc", ImageVector.class, String.class, Modifier.class, long.class, Composer.class, int.class, int.class)
                    .invoke(null, KeyboardArrowDownKt.getKeyboardArrowDown(Icons.INSTANCE.getDefault()), "关闭", null, ColorKt.Color(0xFFFFFFFFL), composer, 3120, 4);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
