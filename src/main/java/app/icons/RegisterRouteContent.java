/*
 * Composable body that renders AccountRegisterRoute unless the composer can skip it, with trace
 * events around the call only while tracing runs. ComposableSingletons wraps its single instance
 * as registerRoute, which ThemedRegisterRouteContent places inside the app theme.
 */
package app.icons;

import app.ui.livesrc.AccountRegisterRouteKt;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class RegisterRouteContent implements Function2<Composer, Integer, Unit> {
    public static final RegisterRouteContent instance = new RegisterRouteContent();

    @Override // kotlin.jvm.functions.Function2
    public Unit invoke(Composer composer, Integer num) {
        // The boxed Function2 entry unboxes num and delegates, so a null num throws
        // NullPointerException before any composition work starts.
        invoke(composer, num.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int i) {
        // Skip recomposition when nothing changed
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(171810071, i, -1, "com.example.soundapp.ComposableSingletons$MainActivityKt.lambda-1.<anonymous> (MainActivity.kt:406)");
        }
        AccountRegisterRouteKt.AccountRegisterRoute(composer, 0);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
