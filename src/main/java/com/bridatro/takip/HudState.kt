/*
 * Describes what the HUD shows. The defaults give the state before any GPS fix: stale status, zero
 * speed, a 20 km zoom with auto zoom on, and no points.
 */
package com.bridatro.takip

data class HudState(
    val status: HudStatus = HudStatus.STALE_GPS,
    val currentSpeed: Int = 0,
    val message: String = "GPS aranıyor...",
    val subMessage: String = "Sinyal bekleniyor.",
    val zoomDiameterKm: Int = 20,
    val autoZoomEnabled: Boolean = true,
    val headingDegrees: Float = 0f,
    val points: List<SonarPoint> = emptyList(),
    val nearestSummary: String = "Yakında nokta yok",
    val radarCount: Int = 0,
    val edsCount: Int = 0,
    val otherCount: Int = 0
)
