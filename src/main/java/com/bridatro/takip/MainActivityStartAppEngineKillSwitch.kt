package com.bridatro.takip

/**
 * Replaces the whole HUD state with the kill-switch status and fixed messages.
 */
suspend fun MainActivity.startAppEngineKillSwitch() {
    hudState.value = buildHudState(
        status = HudStatus.KILL_SWITCH,
        message = "S\u00fcr\u00fcm deste\u011fi bitti",
        subMessage = "L\u00fctfen uygulamay\u0131 g\u00fcncelleyin.",
    )
}
