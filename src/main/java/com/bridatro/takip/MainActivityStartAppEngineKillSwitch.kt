/*
 * Replaces the HUD state with KILL_SWITCH status, plus a fixed Turkish message and sub-message.
 */
package com.bridatro.takip

suspend fun MainActivity.startAppEngineKillSwitch() {
    hudState.value = buildHudState(
        status = HudStatus.KILL_SWITCH,
        message = "Sürüm desteği bitti",
        subMessage = "Lütfen uygulamayı güncelleyin.",
    )
}
