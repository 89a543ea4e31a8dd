package com.bridatro.takip

import androidx.core.view.allViews
import com.google.android.gms.ads.AdView
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityEngineTest {
    /**
     * Every server binds the fixed port 8710, so each test's servers are shut down after it.
     */
    private val servers = mutableListOf<MockWebServer>()

    @After
    fun stopServers() = servers.forEach { it.shutdown() }

    private fun serveConfig(minSupportedVersion: Int) {
        servers += serve(8710) {
            """{"status":"ok","data":{"ads_enabled":true,"banner_ad_unit_id":"unit-1","min_supported_version":$minSupportedVersion}}"""
        }
    }

    private fun MainActivity.adViews() = window.decorView.allViews.filterIsInstance<AdView>().toList()

    @Test
    fun aMinimumVersionAboveTheAppsSetsTheKillSwitchWithoutBanner() {
        // As the two tests show, 2 is above the app's version and 1 is within it.
        serveConfig(minSupportedVersion = 2)
        val activity = startActivity()
        // The config comes over a real socket, so the test waits for it instead of idling for a
        // fixed time.
        waitUntil { activity.hudState.value.status == HudStatus.KILL_SWITCH }
        // One more idle lets the kill-switch screen compose before the texts are read.
        idle()

        assertTrue("Güncelleme gerekli" in activity.texts())
        assertEquals(emptyList<AdView>(), activity.adViews())
    }

    @Test
    fun theBannerShowsTheConfigsUnitIdWhenTheAppIsSupported() {
        serveConfig(minSupportedVersion = 1)
        val activity = startActivity()
        waitUntil { activity.appConfigState.value.ads_enabled }
        idle()

        // No fix was given, so the status stays STALE_GPS while the banner shows.
        assertEquals(HudStatus.STALE_GPS, activity.hudState.value.status)
        assertEquals(listOf("unit-1"), activity.adViews().map { it.adUnitId })
    }

    @Test
    fun aFixTurnsTheCachedItemsIntoTheHudNearestFirstUntilGpsGoesStale() {
        cache(
            radarJson("Radar-1", "radar", 39.92, 32.88),
            radarJson("Eds-1", "eds", 39.93, 32.85),
            radarJson("Cp-1", "control_point", 39.90, 32.85),
        )
        val activity = startActivity()

        // 25 m/s is 90 km/h, and a bearing of 90 is due east.
        activity.fix(39.92, 32.85, speed = 25f, bearing = 90f)

        val state = activity.hudState.value
        assertEquals(HudStatus.ACTIVE, state.status)
        assertEquals(90, state.currentSpeed)
        assertEquals(90f, state.headingDegrees)
        // From 39.92,32.85 the EDS lies 0.01° north, about 1110 m. The control point lies 0.02°
        // south, about 2220 m. The radar lies 0.03° east, about 0.03 × 111320 × cos 39.92° ≈ 2560
        // m.
        assertEquals(listOf(SonarMarkerType.EDS, SonarMarkerType.CONTROL_POINT, SonarMarkerType.RADAR), state.points.map { it.type })
        // The EDS lies due north; with the heading at 90, its relative bearing is 0 − 90 = 270.
        assertEquals(270f, state.points[0].relativeBearing, 1f)
        // The control point counts under otherCount.
        assertEquals(listOf(1, 1, 1), listOf(state.radarCount, state.edsCount, state.otherCount))
        assertEquals("EDS: Eds-1\n1110 m · 90 km/s", state.nearestSummary)
        assertTrue(state.nearestSummary in activity.texts())

        // 20 s pass with no new fix.
        idle(20_000)
        assertEquals(HudStatus.STALE_GPS, activity.hudState.value.status)
    }

    @Test
    fun autoZoomPicksTheSmallestOptionThatReachesTheNearestPoint() {
        cache(radarJson("Radar-1", "radar", 39.93, 32.85))
        val activity = startActivity()
        activity.fix(39.92, 32.85)
        // The nearest point is about 1110 m away. A 2 km disc reaches only 1000 m, so 5 km is the
        // smallest option that fits.
        assertEquals(5, activity.hudState.value.zoomDiameterKm)

        // The switch turns auto zoom off before + steps the zoom; turning it back on recomputes 5.
        activity.click(null)
        activity.click("+")
        assertEquals(10, activity.hudState.value.zoomDiameterKm)
        activity.click(null)
        assertEquals(5, activity.hudState.value.zoomDiameterKm)
        assertTrue("5 km" in activity.texts())
    }

    @Test
    fun aRestartReadsTheCachedItemsBack() {
        // One server on 8710 answers both master paths; every other path, /app/config included,
        // gets a 500.
        servers += serve(8710) { request ->
            when {
                request.path!!.startsWith("/tasks/get_local") -> """{"status":"ok","data":[]}"""
                request.path!!.startsWith("/radars/nearby") -> """{"status":"ok","data":[${radarJson("Radar-1", "radar", 39.93, 32.85)}]}"""
                else -> null
            }
        }
        val first = startActivity()
        // The fix is repeated until the sync brings the radar in.
        waitUntil {
            first.fix(39.92, 32.85)
            first.hudState.value.points.isNotEmpty()
        }
        // With the servers gone, the second activity can only get the radar from the stored cache.
        stopServers()

        val second = startActivity()
        second.fix(39.92, 32.85)
        assertEquals(HudStatus.ACTIVE, second.hudState.value.status)
        assertEquals(listOf(SonarMarkerType.RADAR), second.hudState.value.points.map { it.type })
    }
}
