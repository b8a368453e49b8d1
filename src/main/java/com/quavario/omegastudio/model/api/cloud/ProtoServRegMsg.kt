package com.quavario.omegastudio.model.api.cloud

import com.google.gson.annotations.SerializedName

/** The answer to a registration (type 10); data is null when the licence was refused. */
class ProtoServRegMsg(
    @SerializedName("data") val data: Data? = null,
) : ProtoServBaseMsg() {
    /** The endpoint that the licence is bound to, and the key of its encrypted messages. */
    data class Data(
        @SerializedName("endpointId") val endpointId: String = "",
        @SerializedName("key") val key: String = "",
    )
}
