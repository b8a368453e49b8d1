package app.icons;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function2;

/* Composable lambdas used by MainActivity. */
public final class ComposableSingletons {
    /**
     * Lambda2 and lambda4 reach the getters through this instance, so it must be created before
     * those lambdas run.
     */
    public static final ComposableSingletons instance = new ComposableSingletons();
    /**
     * Each key here equals the id that lambda passes to traceEventStart; keep both in step when
     * changing one.
     */
    public static Function2 lambda1 = ComposableLambdaKt.composableLambdaInstance(171810071, false, MainActivityLambda1.instance);
    public static Function2 lambda2 = ComposableLambdaKt.composableLambdaInstance(230415318, false, MainActivityLambda2.instance);
    public static Function2 lambda3 = ComposableLambdaKt.composableLambdaInstance(3541565, false, MainActivityLambda3.instance);
    public static Function2 lambda4 = ComposableLambdaKt.composableLambdaInstance(1514900702, false, MainActivityLambda4.instance);

    public final Function2 getLambda1() {
        return lambda1;
    }

    public final Function2 getLambda2() {
        return lambda2;
    }

    public final Function2 getLambda3() {
        return lambda3;
    }

    public final Function2 getLambda4() {
        return lambda4;
    }
}
