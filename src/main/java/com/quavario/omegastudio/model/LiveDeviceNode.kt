/*
 * Pairs a device id with a title; both are required.
 */
package com.quavario.omegastudio.model

data class LiveDeviceNode(
    val id   : String,
    val title: String,
)
