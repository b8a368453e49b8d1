/*
 * Loads the stored session once, when the view model is created. It exposes the license number, a
 * formatted expiry time and the app version as one Compose state for a profile screen.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.compose.runtime.mutableStateOf
import app.audio.service.SessionManager
import app.audio.util.LoggerAware
import app.device.SystemManager
import cn.hutool.core.date.DateUtil
import com.quavario.omegastudio.MainApp
import kotlinx.coroutines.launch

class ProfileViewModel : ViewModel(), LoggerAware {

    /**
     * Holds empty strings until the init coroutine replaces it.
     */
    val profileState = mutableStateOf<ProfileInfo>(ProfileInfo())

    data class ProfileInfo(
        val licenseCode: String = "",
        val expireTime: String = "",
        val appVersion: String = ""
    )

    init {
        viewModelScope.launch {
            val session = SessionManager.getInstance().loadSession()
            val code = session.licenseNo
            // The expiration time is rendered as year-month-day hour:minute, so seconds are
            // dropped.
            val exp = DateUtil.date(session.expirationTime).toString("yyyy-MM-dd HH:mm")
            val appVersion = SystemManager.getInstance(MainApp.getAppContext()).getVersionName()
            profileState.value = ProfileInfo(code, exp, appVersion)
        }
    }


}
