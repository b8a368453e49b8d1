package com.quavario.omegastudio.model.api.cloud

import com.google.gson.annotations.SerializedName

/** The service's keep-alive (type 3), sent encrypted; its data goes back in the pong. */
class ProtoServPingMsg(
    @SerializedName("data") val data: String = "",
) : ProtoServBaseMsg()
