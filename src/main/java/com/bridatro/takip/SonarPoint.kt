package com.bridatro.takip

/**
 * One point on the sonar disc: metres from the phone, bearing relative to the heading in degrees
 * (0 = straight ahead, clockwise) and the kind of marker.
 */
data class SonarPoint(
    val distanceMeters: Float,
    val relativeBearing: Float,
    val type: SonarMarkerType
)
