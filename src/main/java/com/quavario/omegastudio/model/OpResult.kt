/*
 * Generic operation result that pairs a status code and message with optional data.
 */
package com.quavario.omegastudio.model

data class OpResult<T>(val code:Int, val msg:String, val data:T? = null )
