package app.ui.livesrc;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.CloseKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.vector.ImageVector;
import androidx.compose.ui.unit.Dp;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Stateless body of the shared close-icon lambda, so one INSTANCE serves every use.
 */
public final class CloseIconContent implements Function2<Composer, Integer, Unit> {
    public static final CloseIconContent INSTANCE = new CloseIconContent();

    @Override
    public Unit invoke(Composer composer, Integer changed) {
        // Unboxes changed and delegates; a null changed throws NullPointerException.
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
            ComposerKt.traceEventStart(261675189, changed, -1, "com.quavario.omegastudio.ui.feature.ComposableSingletons$LiveProfileRouteKt.lambda-1.<anonymous> (LiveProfileRoute.kt:96)");
        }
        ImageVector close = CloseKt.getClose(Icons.INSTANCE.getDefault());
        long white = Color.Companion.getWhite_0d7_KjU();
        // Draws the default Close icon, 28 dp square, tinted white, with a fixed content
        // description.
        IconKt.Icon_ww6aTOc(close, "关闭", SizeKt.size_3ABfNKs(Modifier.Companion, Dp.constructor_impl(28)), white, composer, 3504, 0);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
