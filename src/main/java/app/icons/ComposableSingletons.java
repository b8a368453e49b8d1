package app.icons;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function2;

/* Composable lambdas used by MainActivity. */
public final class ComposableSingletons {
    /**
     * ThemedRegisterRouteContent and ThemedMainRouteContent reach the getters through this
     * instance, so it must be created before those run.
     */
    public static final ComposableSingletons instance = new ComposableSingletons();
    /**
     * Each key here equals the id its content passes to traceEventStart; keep both in step when
     * changing one.
     */
    public static Function2 registerRoute = ComposableLambdaKt.composableLambdaInstance(171810071, false, RegisterRouteContent.instance);
    public static Function2 themedRegisterRoute = ComposableLambdaKt.composableLambdaInstance(230415318, false, ThemedRegisterRouteContent.instance);
    public static Function2 mainRoute = ComposableLambdaKt.composableLambdaInstance(3541565, false, MainRouteContent.instance);
    public static Function2 themedMainRoute = ComposableLambdaKt.composableLambdaInstance(1514900702, false, ThemedMainRouteContent.instance);

    public final Function2 getRegisterRoute() {
        return registerRoute;
    }

    public final Function2 getThemedRegisterRoute() {
        return themedRegisterRoute;
    }

    public final Function2 getMainRoute() {
        return mainRoute;
    }

    public final Function2 getThemedMainRoute() {
        return themedMainRoute;
    }
}
