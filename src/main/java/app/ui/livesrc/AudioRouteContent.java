/*
 * Composable body that calls LiveSrcSettingAudioRoute, or skips it when Compose allows, between
 * optional trace events. The runtime calls the boxed invoke, which forwards to the int overload.
 */
package app.ui.livesrc;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class AudioRouteContent implements Function2<Composer, Integer, Unit> {
    public static final AudioRouteContent INSTANCE = new AudioRouteContent();

    @Override
    public Unit invoke(Composer composer, Integer changed) {
        // Unboxes the change flags so the generic Function2 entry reaches the primitive overload,
        // then returns Unit as Function2 requires.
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
            ComposerKt.traceEventStart(-103644411, changed, -1, "com.quavario.omegastudio.ui.feature.ComposableSingletons$LiveSrcSettingRouteKt.lambda-6.<anonymous> (LiveSrcSettingRoute.kt:135)");
        }
        // Default mask 1 marks the first argument as defaulted, so the callee uses its own default
        // in place of the null passed there.
        LiveSrcSettingAudioRouteKt.LiveSrcSettingAudioRoute(null, composer, 0, 1);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
