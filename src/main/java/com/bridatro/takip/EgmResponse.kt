/*
 * Pairs a success flag with optional route data and an optional message.
 */
package com.bridatro.takip

data class EgmResponse(
    val success: Boolean,
    val data: EgmData?,
    val message: String?
)
