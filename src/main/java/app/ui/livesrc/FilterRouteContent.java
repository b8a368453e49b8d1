/*
 * Composable body for the filter route. The generic invoke unboxes the flags, and the int overload
 * skips or calls LiveSrcSettingFilterRoute, bracketed by trace events when tracing is active.
 */
package app.ui.livesrc;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class FilterRouteContent implements Function2<Composer, Integer, Unit> {
    /**
     * Holds no fields, so this single instance is the one LiveSrcSettingSingletons wraps with the
     * same key as the trace start below.
     */
    public static final FilterRouteContent INSTANCE = new FilterRouteContent();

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
            ComposerKt.traceEventStart(-988380218, changed, -1, "com.quavario.omegastudio.ui.feature.ComposableSingletons$LiveSrcSettingRouteKt.lambda-7.<anonymous> (LiveSrcSettingRoute.kt:140)");
        }
        // Changed flags 0 and default mask 1 let the callee fill in its own default for the null
        // first argument.
        LiveSrcSettingFilterRouteKt.LiveSrcSettingFilterRoute(null, composer, 0, 1);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
