/*
 * Holds route results. Each point list keeps raw maps keyed by field name, and any field may be
 * null when it is absent.
 */
package com.bridatro.takip

data class EgmData(
    val SpeedTunnels: List<Map<String, Any>>?,
    val EdsPoints: List<Map<String, Any>>?,
    val Radars: List<Map<String, Any>>?,
    val ControlPoints: List<Map<String, Any>>?,
    val RadarCount: Int?,
    val ControlPointCount: Int?,
    val Coordinates: List<Map<String, Double>>?
)
