/*
 * Wraps the deletion of one folder node as a no-argument callback that passes the node's id to
 * deleteItem.
 */
package app.ui.livesrc

import app.viewmodel.LiveAudioViewModel
import com.quavario.omegastudio.model.LiveMediaAudioFolderNode

class ItemDeleteAction(
    private val viewModel: LiveAudioViewModel,
    private val node: LiveMediaAudioFolderNode
) : (() -> Unit) {
    override fun invoke() {
        viewModel.deleteItem(node.id)
    }
}
