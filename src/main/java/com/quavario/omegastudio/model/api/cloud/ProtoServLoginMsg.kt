package com.quavario.omegastudio.model.api.cloud

import com.google.gson.annotations.SerializedName

/** The answer to a login (type 11); data is null when the login was refused. */
class ProtoServLoginMsg(
    @SerializedName("data") val data: Data? = null,
) : ProtoServBaseMsg() {
    /** When the licence expires, in epoch milliseconds. */
    data class Data(
        @SerializedName("expirationTime") val expirationTime: Long = 0L,
    )
}
