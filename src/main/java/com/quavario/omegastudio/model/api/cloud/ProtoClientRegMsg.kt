package com.quavario.omegastudio.model.api.cloud

import com.google.gson.annotations.SerializedName

/** Binds a licence to this device (type 10); the service answers with a ProtoServRegMsg. */
data class ProtoClientRegMsg(
    @SerializedName("bind") val bind: Boolean = true,
    @SerializedName("licenseNo") val licenseNo: String = "",
    @SerializedName("deviceName") val deviceName: String = "",
    @SerializedName("clientType") val clientType: Int = 0,
    @SerializedName("deviceId") val deviceId: String = "",
    @SerializedName("appVersion") val appVersion: String = "",
    @SerializedName("osName") val osName: String = "",
    @SerializedName("osVersion") val osVersion: String = "",
    @SerializedName("deviceModel") val deviceModel: String = "",
    @SerializedName("type") val type: Int = 10,
)
