package com.quavario.omegastudio.model

/**
 * 会话状态的数据结构
 */
data class SessionInfo(
    var licenseNo: String = "",
    var endpointId: String = "",
    var endpointKey: String = "",
    var expirationTime: Long = 0L,
    var dataVer: Long = 0L,
)
