/*
 * Open base class that gives each response errorCode and errorMessage, both empty by default.
 */
package com.quavario.omegastudio.model.api.hub

import com.google.gson.annotations.SerializedName

open class BaseResponse(
    @SerializedName("errorCode") val errorCode: String = "",
    @SerializedName("errorMessage") val errorMessage: String = ""
)
