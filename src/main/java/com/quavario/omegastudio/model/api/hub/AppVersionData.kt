/*
 * Holds one app version entry as read by Gson, giving its stage, name, number, description and
 * package details under the JSON keys named in SerializedName.
 */
package com.quavario.omegastudio.model.api.hub

import com.google.gson.annotations.SerializedName

data class AppVersionData(
    @SerializedName("appCode") val appCode: String = "",
    @SerializedName("verStage") val verStage: String = "",
    @SerializedName("verName") val verName: String = "",
    @SerializedName("verNumber") val verNumber: Long = 0,
    @SerializedName("description") val description: String = "",
    @SerializedName("packageType") val packageType: String = "",
    @SerializedName("packageInfo") val packageInfo: String = "",
    @SerializedName("packageUrl") val packageUrl: String = "",
    @SerializedName("packageSig") val packageSig: String = ""
)
