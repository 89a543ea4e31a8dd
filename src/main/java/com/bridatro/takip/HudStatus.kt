/*
 * Lists the four HUD states. A new HudState starts at STALE_GPS.
 */
package com.bridatro.takip

enum class HudStatus {
    ACTIVE,
    STALE_GPS,
    UPDATING_LOCAL,
    KILL_SWITCH
}
