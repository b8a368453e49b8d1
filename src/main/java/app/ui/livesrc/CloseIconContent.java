/*
 * Composable body that draws the default Close icon at 28 dp, tinted white, skipping when Compose
 * allows. Icon and size are reached by reflection because their Kotlin names cannot be written in
 * Java.
 */
package app.ui.livesrc;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.CloseKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CloseIconContent implements Function2<Composer, Integer, Unit> {
    /**
     * The class is stateless, so LiveProfileSingletons wraps only this one shared instance.
     */
    public static final CloseIconContent INSTANCE = new CloseIconContent();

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
            ComposerKt.traceEventStart(261675189, changed, -1, "com.quavario.omegastudio.ui.feature.ComposableSingletons$LiveProfileRouteKt.lambda-1.<anonymous> (LiveProfileRoute.kt:96)");
        }
        ImageVector close = CloseKt.getClose(Icons.INSTANCE.getDefault());
        // 0xFFFFFFFF is full alpha with every color channel at maximum in ARGB, so the icon is
        // opaque white.
        long white = ColorKt.Color(0xFFFFFFFFL);
        // Draws the default Close icon, 28 dp square, tinted white, with a fixed content
        // description. Kotlin names Icon and size Icon-ww6aTOc and size-3ABfNKs, which Java
        // cannot spell, so they are called by name.
        try {
            // Modifier.Companion is the empty modifier, and size is chained onto it. The resulting
            // Modifier is typed only as Object and passed straight to Icon.
            Object size = SizeKt.class.getMethod("size-3ABfNKs", Modifier.class, float.class).invoke(null, Modifier.Companion, 28f);
            // Default mask 0 means every argument, including the sized modifier, is supplied
            // explicitly. The arrow-down icon instead passes mask 4 so that its null modifier is
            // defaulted.
            IconKt.class.getMethod("Icon-ww6aTOc", ImageVector.class, String.class, Modifier.class, long.class, Composer.class, int.class, int.class)
                    .invoke(null, close, "关闭", size, white, composer, 3504, 0);
        } catch (ReflectiveOperationException e) {
            // getMethod and invoke throw checked reflection exceptions, which Function2 cannot
            // declare, so they are rethrown unchecked. Any failure thrown inside Icon itself also
            // arrives here, wrapped in InvocationTargetException.
            throw new IllegalStateException(e);
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
