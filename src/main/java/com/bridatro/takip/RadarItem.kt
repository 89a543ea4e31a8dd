/*
 * Radar record that RadarResponse carries. The end coordinates are nullable, and confidence
 * defaults to "probable".
 */
package com.bridatro.takip

data class RadarItem(val id: String, val name: String, val province: String, val speed_limit: Int, val radar_type: String, val length_km: Double, val start_lat: Double, val start_lng: Double, val end_lat: Double?, val end_lng: Double?, val age_minutes: Int, val confidence: String = "probable")
