package com.quavario.omegastudio.model.api.cloud

import com.google.gson.annotations.SerializedName

/**
 * What every message of the service carries: its type, and a code (0 is success) with a message.
 * Open so each message inherits these fields, which Gson also reads.
 */
open class ProtoServBaseMsg(
    @SerializedName("type") val type: Int = 0,
    @SerializedName("code") val code: Int = 0,
    @SerializedName("msg") val msg: String = "",
)
