/*
 * Replaces the HUD state with UPDATING_LOCAL status, plus a fixed Turkish message and sub-message.
 */
package com.bridatro.takip

suspend fun MainActivity.startAppEngineUpdating() {
    hudState.value = buildHudState(
        status = HudStatus.UPDATING_LOCAL,
        message = "İlk Kurulum Yapılıyor...",
        subMessage = "Veriler eşitleniyor. Lütfen bekleyin.",
    )
}
