/*
 * Composable body that renders LiveMainRoute unless the composer can skip it, with trace events
 * around the call only while tracing runs. ComposableSingletons wraps its single instance as
 * mainRoute, which ThemedMainRouteContent places inside the app theme.
 */
package app.icons;

import app.ui.livesrc.LiveMainRouteKt;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class MainRouteContent implements Function2<Composer, Integer, Unit> {
    public static final MainRouteContent instance = new MainRouteContent();

    @Override // kotlin.jvm.functions.Function2
    public Unit invoke(Composer composer, Integer num) {
        invoke(composer, num.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int i) {
        // Skip recomposition when nothing changed
        if ((i & 3) == 2 && composer.getSkipping()) {
            // Example: i = 6 gives 6 & 3 = 2, so a skipping composer jumps to the group end; i = 1
            // gives 1 and renders.
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(3541565, i, -1, "com.example.soundapp.ComposableSingletons$MainActivityKt.lambda-3.<anonymous> (MainActivity.kt:417)");
        }
        LiveMainRouteKt.LiveMainRoute(composer, 0);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
