/*
 * Composable body that places the account registration route inside OmegaStudioTheme. The content
 * lambda comes from ComposableSingletons.instance.getRegisterRoute(), so that class must be
 * initialised first; the theme then runs RegisterRouteContent, which renders AccountRegisterRoute.
 * When the composer skips, neither the theme nor the route is entered.
 */
package app.icons;

import app.theme.AppThemeKt;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ThemedRegisterRouteContent implements Function2<Composer, Integer, Unit> {
    public static final ThemedRegisterRouteContent instance = new ThemedRegisterRouteContent();

    @Override // kotlin.jvm.functions.Function2
    public Unit invoke(Composer composer, Integer num) {
        invoke(composer, num.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int i) {
        // Skip recomposition when nothing changed
        if ((i & 3) == 2 && composer.getSkipping()) {
            // Example: i = 2 with a skipping composer returns here without tracing or theming; i =
            // 0 gives 0 & 3 = 0 and renders.
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(230415318, i, -1, "com.example.soundapp.ComposableSingletons$MainActivityKt.lambda-2.<anonymous> (MainActivity.kt:405)");
        }
        // This call passes the same arguments as the one in ThemedMainRouteContent. Only the content
        // differs: registerRoute here, mainRoute there.
        AppThemeKt.OmegaStudioTheme(false, false, ComposableSingletons.instance.getRegisterRoute(), composer, 384, 3);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
