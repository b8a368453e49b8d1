package app.live3;

import render.LayerView;
import render.RenderTarget;

import androidx.compose.runtime.State;

public interface Controller {

    /* Default implementations of the interface methods. */
    abstract class ControllerDefaults {
        public static RenderTarget createState(Controller controller) {
            // Each call builds a new RenderTarget, so nothing is shared between calls.
            return new RenderTarget();
        }

        public static LayerView createHandler(Controller controller) {
            // This default gives no handler; callers using it get null.
            return null;
        }

        public static void reset(Controller controller) {
        }
    }

    default LayerView getHandler() {
        return ControllerDefaults.createHandler(this);
    }

    default RenderTarget getState() {
        return ControllerDefaults.createState(this);
    }

    default void reset() {
        ControllerDefaults.reset(this);
    }

    /** Called by the layer's LayerRender after each frame has reached its views. */
    default void clear() {
    }

    State getUiState();
}
