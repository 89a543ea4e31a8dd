package com.bridatro.takip

/**
 * Replaces the whole HUD state with the local-updating status and fixed messages.
 */
suspend fun MainActivity.startAppEngineUpdating() {
    hudState.value = buildHudState(
        status = HudStatus.UPDATING_LOCAL,
        message = "\u0130lk Kurulum Yap\u0131l\u0131yor...",
        subMessage = "Veriler e\u015fitleniyor. L\u00fctfen bekleyin.",
    )
}
