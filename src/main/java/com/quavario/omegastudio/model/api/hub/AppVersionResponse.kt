/*
 * Wraps a nullable version list together with the inherited error fields.
 */
package com.quavario.omegastudio.model.api.hub

import com.google.gson.annotations.SerializedName

data class AppVersionResponse(
    @SerializedName("data") val data: List<AppVersionData>?,
) : BaseResponse()
