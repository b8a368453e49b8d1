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

    LayerView getHandler();

    RenderTarget getState();

    void reset();

    State getUiState();
}
