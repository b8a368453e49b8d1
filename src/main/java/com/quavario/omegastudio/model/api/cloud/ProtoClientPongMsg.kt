package com.quavario.omegastudio.model.api.cloud

import com.google.gson.annotations.SerializedName

/** The answer to a ping (type 4), carrying the ping's data back. */
data class ProtoClientPongMsg(
    @SerializedName("type") val type: Int = 4,
    @SerializedName("data") val data: String = "",
)
