/*
 * Immutable record of one stored item with text, file paths and a numeric status.
 */
package com.quavario.omegastudio.model

/**
 * Status defaults to 10 when not given.
 */
data class LiveRepoNode(
    val id : String = "",
    val title : String = "",
    val description : String = "",
    val path : String = "",
    val thumbImagePath : String = "",
    val status : Int = 10
)
