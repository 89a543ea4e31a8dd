package com.bridatro.takip

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun startsWithTheStaleGpsHudAndAsksForLocation() {
        // Without the permission, the activity requests it.
        val activity = startActivity(locationGranted = false)

        assertEquals(HudStatus.STALE_GPS, activity.hudState.value.status)
        // 20 km and auto zoom are the start values.
        assertTrue(activity.texts().containsAll(listOf("GPS bekleniyor", "20 km", "OTOMATİK")))
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList(),
        )
    }

    @Test
    fun manualZoomStepsThroughTheOptionsAndTheSwitchTogglesAuto() {
        val activity = startActivity()

        activity.click(null)
        assertTrue("MANUEL" in activity.texts())
        // From 20, two + steps reach 50, the largest option, and a third + keeps it there.
        activity.click("+")
        activity.click("+")
        assertEquals(50, activity.hudState.value.zoomDiameterKm)
        activity.click("+")
        assertEquals(50, activity.hudState.value.zoomDiameterKm)
        repeat(5) { activity.click("\u2212") }
        assertEquals(2, activity.hudState.value.zoomDiameterKm)
        assertTrue("2 km" in activity.texts())

        activity.click(null)
        assertTrue(activity.hudState.value.autoZoomEnabled)
        assertTrue("OTOMATİK" in activity.texts())
    }
}
