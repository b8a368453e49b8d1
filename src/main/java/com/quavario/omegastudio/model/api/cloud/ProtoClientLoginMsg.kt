package com.quavario.omegastudio.model.api.cloud

import com.google.gson.annotations.SerializedName

/** Logs a registered endpoint in (type 11); the service answers with a ProtoServLoginMsg. */
data class ProtoClientLoginMsg(
    @SerializedName("endpointId") val endpointId: String = "",
    @SerializedName("deviceId") val deviceId: String = "",
    @SerializedName("appVersion") val appVersion: String = "",
    @SerializedName("hostName") val hostName: String = "",
    @SerializedName("type") val type: Int = 11,
)
