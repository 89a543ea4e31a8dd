package com.bridatro.takip

import androidx.compose.ui.graphics.Color

/**
 * RADAR and EDS take the colours of their counters in the info bar; label names the kind in the
 * nearest-point summary.
 */
enum class SonarMarkerType(val color: Color, val label: String) {
    /**
     * The leading FF in these ARGB values is full alpha, so all four colours are opaque.
     */
    RADAR(Color(0xFFFF6B6B), "Radar"),
    EDS(Color(0xFFFBBF24), "EDS"),
    CORRIDOR(Color(0xFF60A5FA), "Koridor"),
    CONTROL_POINT(Color(0xFFC084FC), "Kontrol noktası")
}
