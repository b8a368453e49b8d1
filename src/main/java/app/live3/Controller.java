package app.live3;

import render.LayerView;
import render.RenderTarget;

import androidx.compose.runtime.State;

public interface Controller {

    default LayerView getHandler() {
        // This default gives no handler; callers using it get null.
        return null;
    }

    default RenderTarget getState() {
        // Each call builds a new RenderTarget, so nothing is shared between calls.
        return new RenderTarget();
    }

    default void reset() {
    }

    /** Called by the layer's LayerRender after each frame has reached its views. */
    default void clear() {
    }

    State getUiState();
}
