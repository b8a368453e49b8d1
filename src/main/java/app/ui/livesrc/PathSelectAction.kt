/*
 * A no-argument callback that stores the node's path as a string in pathState, then sets
 * dialogVisible to true.
 */
package app.ui.livesrc

import androidx.compose.runtime.MutableState
import com.quavario.omegastudio.model.LiveMediaAudioFolderNode

class PathSelectAction(
    private val pathState: MutableState<String>,
    private val node: LiveMediaAudioFolderNode,
    private val dialogVisible: MutableState<Boolean>
) : (() -> Unit) {
    override fun invoke() {
        pathState.value = node.path.toString()
        dialogVisible.value = true
    }
}
