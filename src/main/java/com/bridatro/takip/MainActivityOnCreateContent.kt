/*
 * Root composable that draws RadarHudScreen from the activity's current HUD state, app config and
 * zoom options. Its zoom callbacks are function objects that pass user changes back to the
 * activity.
 */
package com.bridatro.takip

import androidx.compose.runtime.Composable

@Composable
fun MainActivityOnCreateContent(activity: MainActivity) {
    RadarHudScreen(
        state = activity.hudState.value,
        appConfig = activity.appConfigState.value,
        zoomOptions = activity.zoomOptionsKm,
        onZoomChange = MainActivityOnCreateManualZoom(activity),
        onAutoZoomChanged = MainActivityOnCreateAutoZoom(activity)
    )
}
