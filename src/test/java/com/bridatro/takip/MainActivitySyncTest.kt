package com.bridatro.takip

import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivitySyncTest {
    private val servers = mutableListOf<MockWebServer>()
    /**
     * Server threads append while the test thread reads, so these lists must be safe for
     * concurrent use.
     */
    private val submitted = CopyOnWriteArrayList<String>()
    private val nearbyCalls = CopyOnWriteArrayList<String>()

    @After
    fun stopServers() = servers.forEach { it.shutdown() }

    private fun task(id: String, toLat: String) =
        """{"task_id":"$id","from_city_id":"6","from_district_id":"1","from_lat":"39.92","from_lng":"32.85",""" +
            """"to_city_id":"6","to_district_id":"2","to_lat":"$toLat","to_lng":"32.95"}"""

    /** The master with these answers, and EGM, which fails routes that end at latitude 40.5. */
    private fun serveMasterAndEgm(localTasks: String = "", tasks: String = "", nearby: String?) {
        servers += serve(8710) { request ->
            val path = request.path!!
            when {
                path.startsWith("/app/config") -> """{"status":"ok","data":{"ads_enabled":false,"banner_ad_unit_id":"","min_supported_version":1}}"""
                // The 300 ms delay keeps the local sync running long enough for UPDATING_LOCAL to
                // be seen right after the fix.
                path.startsWith("/tasks/get_local") -> """{"status":"ok","data":[$localTasks]}""".also { Thread.sleep(300) }
                // This case must come after get_local, because /tasks/get is a prefix of
                // /tasks/get_local.
                path.startsWith("/tasks/get") -> """{"status":"ok","data":[$tasks]}"""
                path.startsWith("/tasks/submit") -> """{"status":"ok"}""".also { submitted += request.body.readUtf8() }
                else -> nearby?.let { """{"status":"ok","data":[$it]}""" }.also { nearbyCalls += path }
            }
        }
        servers += serve(8720) { request ->
            if ("toLatitude=40.5" in request.body.readUtf8()) """{"success":false,"data":null,"message":"Rota yok"}"""
            else """{"success":true,"data":{"Radars":[{"Id":"egm-1"}],"RadarCount":1},"message":null}"""
        }
    }

    private fun startedEngine() = startActivity().also { activity ->
        waitUntil { activity.appConfigState.value.min_supported_version == 1 }
    }

    @Test
    fun theFirstFixWithAnEmptyCacheSyncsThroughEgmAndTheMasterThenGoesActive() {
        // The cache is empty, so the first fix starts the local sync.
        serveMasterAndEgm(localTasks = task("local-1", "39.95"), nearby = radarJson("Radar-1", "radar", 39.93, 32.85))
        val activity = startedEngine()

        activity.fix(39.92, 32.85)
        assertEquals(HudStatus.UPDATING_LOCAL, activity.hudState.value.status)
        assertTrue("İlk senkronizasyon" in activity.texts())

        waitUntil { activity.hudState.value.status == HudStatus.ACTIVE }
        assertEquals(listOf(SonarMarkerType.RADAR), activity.hudState.value.points.map { it.type })
        assertTrue("Radar-1" in cachePrefs().getString("cached_radars", "")!!)
        assertEquals(1, submitted.size)
        assertTrue(submitted[0].contains("\"task_id\":\"local-1\"") && submitted[0].contains("\"Radars\":[{\"Id\":\"egm-1\"}]"))
    }

    @Test
    fun aWorkerRoundSubmitsOnlyTheRoutesEgmAnswered() {
        cache(radarJson("Radar-1", "radar", 39.93, 32.85))
        // An empty nearby string gives an empty data list.
        serveMasterAndEgm(tasks = task("ok-1", "39.95") + "," + task("bad-1", "40.5"), nearby = "")
        startedEngine()

        // A minute on the app's clock brings the round due; its network calls then finish in real
        // time.
        idle(60_000)
        waitUntil { submitted.isNotEmpty() }
        assertTrue("ok-1" in submitted[0])
        assertTrue("bad-1" !in submitted[0])
    }

    @Test
    fun aFailedNearbyRefreshKeepsTheHudAndTheCache() {
        cache(radarJson("Radar-1", "radar", 39.93, 32.85))
        // A null nearby makes the refresh get a 500.
        serveMasterAndEgm(nearby = null)
        val activity = startedEngine()
        activity.fix(39.92, 32.85)
        // These are taken before the refresh, to compare with the state after it.
        val points = activity.hudState.value.points
        val cached = cachePrefs().getString("cached_radars", null)

        idle(60_000)
        waitUntil { nearbyCalls.isNotEmpty() }
        idle()
        assertEquals(1, points.size)
        assertEquals(points, activity.hudState.value.points)
        assertEquals(cached, cachePrefs().getString("cached_radars", null))
    }
}
