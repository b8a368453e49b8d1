/*
 * Wraps the close-icon body once, under the same key its trace uses, as a composable lambda that
 * callers fetch through getCloseIcon.
 */
package app.ui.livesrc;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function2;

public final class LiveProfileSingletons {
    public static final LiveProfileSingletons INSTANCE = new LiveProfileSingletons();

    public static Function2 closeIcon = ComposableLambdaKt.composableLambdaInstance(261675189, false, CloseIconContent.INSTANCE);

    public final Function2 getCloseIcon() {
        return closeIcon;
    }
}
