/*
 * Forwards each positive session version to MainActivity.applySessionInfo with a freshly loaded
 * session, ignoring versions of zero or less.
 */
package com.quavario.omegastudio

import app.audio.service.SessionManager
import kotlinx.coroutines.flow.FlowCollector

class SessionVersionCollector(private val activity: MainActivity): FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        collectSession(value)
    }

    private suspend fun collectSession(dataVer: Long) {
        if (dataVer <= 0) {
            return
        }
        val sessionInfo = SessionManager.getInstance().loadSession()
        this.activity.applySessionInfo(dataVer, sessionInfo)
    }
}
