/*
 * Envelope for the nearby-radars reply: a status string and the RadarItem list.
 */
package com.bridatro.takip

data class RadarResponse(val status: String, val data: List<RadarItem>)
