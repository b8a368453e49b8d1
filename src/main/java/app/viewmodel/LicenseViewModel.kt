/*
 * Sends a trimmed license code to the cloud account-register request and reports each outcome as a
 * text message on a shared flow that the UI collects. The activating flag blocks overlapping
 * submissions: it is set before the coroutine starts and cleared on every exit path.
 */
package app.viewmodel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.audio.service.SessionManager
import app.audio.util.LoggerAware
import app.device.CloudManager
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class LicenseViewModel : ViewModel(), LoggerAware {

    val licenseInput : MutableState<String> = mutableStateOf("")
    /**
     * With no replay or buffer, a message emitted while no collector is active is dropped, and
     * emit suspends until active collectors receive it.
     */
    private val mutableMessages = MutableSharedFlow<String>()
    /**
     * This is a plain field, not Compose state, so changing it does not trigger recomposition.
     */
    var activating: Boolean = false

    //消息
    val messages : SharedFlow<String> = mutableMessages.asSharedFlow()

    /**
     *客户端授权
     */
    fun activateLicense(){
       if(activating){
            return
        }
        activating = true
        viewModelScope.launch {
            val user = licenseInput.value.trim()
            if (user.isEmpty()){
                mutableMessages.emit("请输入正确的许可证号")
                activating = false
                return@launch
            }
            val op = CloudManager.getInstance().requestAccountRegister(user)
            // Any code other than 200 counts as failure, and the server's msg is shown unchanged.
            if (op.code != 200) {
                mutableMessages.emit(op.msg)
                activating = false
                return@launch
            }
            mutableMessages.emit("许可证绑定成功")
            // The session update time is refreshed only after a successful binding.
            SessionManager.getInstance().refreshUpdateTime()
            activating = false
        }
    }
}
