/*
 * Draws the live stage. The layers from LiveMediaLayerBox are collected as state and filtered to
 * Controllers. Each one is drawn by StageLayer as a box placed and sized from its LiveLayerMeta
 * times one scale factor, which fits the output width x height into the space given. A drag moves
 * the box by a local offset and sends the dragged place, turned back into output pixels, to
 * BoundsViewModel. Each layer's view is the controller's handler, moved into the stage.
 */
package app.ui.livesrc

import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import app.live.LiveMediaLayerBox
import app.live2.LiveLayerMeta
import app.live3.Controller
import app.viewmodel.BoundsViewModel
import com.quavario.omegastudio.MainApp
import com.quavario.omegastudio.model.BoxDpBounds
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The live stage: a width x height output scaled into the space given, showing each layer that
 * LiveMediaLayerBox publishes at its place and size, stacked by its index. Dragging a layer
 * reports its new place, in output pixels, through BoundsViewModel.
 */
@Composable
fun liveStageRoute(width: Int, height: Int) {
    val layers by LiveMediaLayerBox.obtain(MainApp.getAppContext()).layers.collectAsState()
    val boundsViewModel: BoundsViewModel = viewModel()
    BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The smaller ratio makes the whole output fit: a 1920x1080 output in 1000x1000 px gives
        // min(0.52, 0.93) = 0.52, so the stage is about 1000x562 px and centred. Constraints are
        // in pixels, so width * scale is converted to dp below.
        val scale = min(constraints.maxWidth / width.toFloat(), constraints.maxHeight / height.toFloat())
        val density = LocalDensity.current
        Box(modifier = Modifier
            .size(with(density) { (width * scale).toDp() }, with(density) { (height * scale).toDp() })
            .background(Color.Black)
            .clipToBounds()) {
            for (controller in layers.filterIsInstance<Controller>()) {
                // key(controller) ties each layer's remembered drag and AndroidView to its
                // controller rather than to its position in the loop, so reordering or removing
                // layers keeps the right state with each view.
                key(controller) { StageLayer(controller, scale, boundsViewModel) }
            }
        }
    }
}

@Composable
private fun StageLayer(controller: Controller, scale: Float, boundsViewModel: BoundsViewModel) {
    val meta = controller.uiState.value as LiveLayerMeta
    // The drag since the layer's meta last changed, in stage pixels; a new meta already holds it.
    val drag = remember(meta) { mutableStateOf(Offset.Zero) }
    // The pointerInput block restarts only when scale changes. Reading through this updated state
    // lets a running gesture use the newest meta and drag holder rather than the ones captured
    // when it started.
    val current = rememberUpdatedState(meta to drag)
    val bounds = with(LocalDensity.current) {
        BoxDpBounds((meta.layerX * scale).toDp(), (meta.layerY * scale).toDp(),
            (meta.layerWidth * scale).toDp(), (meta.layerHeight * scale).toDp())
    }
    Box(
        modifier = Modifier
            .zIndex(meta.layerIndex.toFloat())
            .offset(bounds.x, bounds.y)
            .offset { IntOffset(drag.value.x.roundToInt(), drag.value.y.roundToInt()) }
            .testTag(meta.layerId)
            .size(bounds.w, bounds.h)
            .pointerInput(scale) {
                detectDragGestures { change, amount ->
                    change.consume()
                    val (m, d) = current.value
                    d.value += amount
                    // Turns the summed stage-pixel drag back into output pixels: at scale 0.5 a 30
                    // px drag to the right moves layerX 100 to 100 + 60 = 160. Width and height
                    // are sent unchanged.
                    boundsViewModel.emitBounds(m.layerId, m.layerX + (d.value.x / scale).roundToInt(),
                        m.layerY + (d.value.y / scale).roundToInt(), m.layerWidth, m.layerHeight)
                }
            }
    ) {
        AndroidView(
            factory = {
                val view = controller.handler
                (view.parent as? ViewGroup)?.removeView(view)
                view
            },
            modifier = Modifier.fillMaxSize()
        )
    }
}
