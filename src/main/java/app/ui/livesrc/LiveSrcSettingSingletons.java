/*
 * Wraps the arrow-down icon body and each settings route body once, when the class initializes, as
 * composable lambdas, and exposes them through getters. Callers therefore share the same lambda
 * objects across compositions. Each key equals the trace key used inside the wrapped body.
 */
package app.ui.livesrc;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function2;

public final class LiveSrcSettingSingletons {
    public static final LiveSrcSettingSingletons INSTANCE = new LiveSrcSettingSingletons();

    /**
     * The fields are public, static and not final. Every getter reads the static field, so a
     * reassignment is seen by all later getter calls.
     */
    public static Function2 arrowDownIcon = ComposableLambdaKt.composableLambdaInstance(230864553, false, ArrowDownIconContent.INSTANCE);

    public static Function2 bgRoute = ComposableLambdaKt.composableLambdaInstance(-859668479, false, BgRouteContent.INSTANCE);

    public static Function2 videoRoute = ComposableLambdaKt.composableLambdaInstance(-1744404286, false, VideoRouteContent.INSTANCE);

    public static Function2 imageRoute = ComposableLambdaKt.composableLambdaInstance(1665827203, false, ImageRouteContent.INSTANCE);

    public static Function2 deviceRoute = ComposableLambdaKt.composableLambdaInstance(781091396, false, DeviceRouteContent.INSTANCE);

    public static Function2 audioRoute = ComposableLambdaKt.composableLambdaInstance(-103644411, false, AudioRouteContent.INSTANCE);

    public static Function2 filterRoute = ComposableLambdaKt.composableLambdaInstance(-988380218, false, FilterRouteContent.INSTANCE);

    /**
     * Instance getters return the static fields, so any caller going through INSTANCE gets the
     * identical wrapped lambda rather than a fresh one.
     */
    public final Function2 getArrowDownIcon() {
        return arrowDownIcon;
    }

    public final Function2 getBgRoute() {
        return bgRoute;
    }

    public final Function2 getVideoRoute() {
        return videoRoute;
    }

    public final Function2 getImageRoute() {
        return imageRoute;
    }

    public final Function2 getDeviceRoute() {
        return deviceRoute;
    }

    public final Function2 getAudioRoute() {
        return audioRoute;
    }

    public final Function2 getFilterRoute() {
        return filterRoute;
    }
}
