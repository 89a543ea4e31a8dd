package com.bridatro.takip

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.allViews
import java.net.InetAddress
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Starts MainActivity as Android would, with the sonar's endless animation held to the test's clock.
 * Compose's main-thread dispatcher is a static that outlives each test, and still counts the frame
 * that Robolectric's reset dropped as scheduled: it is told that none is.
 */
fun startActivity(locationGranted: Boolean = true): MainActivity {
    // With the choreographer paused, frame callbacks run only as idle() moves the looper's clock,
    // so the endless animation cannot run ahead of the test.
    ShadowChoreographer.setPaused(true)
    // These private fields of Compose are read by name; if Compose renames them, getDeclaredField
    // throws NoSuchFieldException.
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]
    listOf("scheduledFrameDispatch", "scheduledTrampolineDispatch").forEach {
        AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(dispatcher, false)
    }
    // The permission is granted before the activity is built, so its check while starting sees it;
    // without it the activity asks for the permission.
    if (locationGranted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // setup() takes the activity through create, start, resume and visible; idle() then lets the
    // first frames compose.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
}

/**
 * Advances the main looper's clock a frame at a time, so frames and the engine's delays run. Compose
 * hands state writes to recomposition from the first test's dispatch alone; this hands them on in
 * each frame, as its test rule does.
 */
fun idle(millis: Long = 100) = repeat((millis / FRAME_MILLIS).toInt()) {
    Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS))
}

private const val FRAME_MILLIS = 20L

/** Lets the main looper run until condition holds, while the network calls finish in real time. */
fun waitUntil(condition: () -> Boolean) {
    // At most 300 rounds run before failing: 6 s of the app's clock and at least 3 s of real time.
    repeat(300) {
        idle(20)
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not reached")
}

/** Answers each request on 127.0.0.1:port, where the app's settings point, with a JSON body, or 500 for null. */
fun serve(port: Int, answer: (RecordedRequest) -> String?): MockWebServer = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) =
            answer(request)?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(500)
    }
    // The port is fixed, so a server left running makes the next start on it fail; the tests shut
    // theirs down after each test.
    start(InetAddress.getByName("127.0.0.1"), port)
}

/**
 * speed_limit 90 is what the nearest summary shows as "90 km/s".
 */
fun radarJson(id: String, type: String, lat: Double, lng: Double) =
    """{"id":"$id","name":"$id","province":"Ankara","speed_limit":90,"radar_type":"$type","length_km":0,""" +
        """"start_lat":$lat,"start_lng":$lng,"age_minutes":1}"""

fun cachePrefs() = RuntimeEnvironment.getApplication().getSharedPreferences("takip", 0)

/** Stores these radar items as the app's cache, as if an earlier run had fetched them. */
fun cache(vararg items: String) = cachePrefs().edit().putString("cached_radars", items.joinToString(",", "[", "]")).commit()

/** Hands the activity a GPS fix through the LocationManager it listens to. */
fun MainActivity.fix(lat: Double, lng: Double, speed: Float = 10f, bearing: Float = 0f) {
    shadowOf(getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = lat
        it.longitude = lng
        it.speed = speed
        it.bearing = bearing
        // The fix is stamped from the shadowed clock that idle() advances, so it counts as fresh
        // until that clock moves on.
        it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    idle()
}

private fun SemanticsNode.withDescendants(): List<SemanticsNode> = listOf(this) + children.flatMap { it.withDescendants() }

fun MainActivity.nodes(): List<SemanticsNode> =
    window.decorView.allViews.filterIsInstance<RootForTest>().first().semanticsOwner.rootSemanticsNode.withDescendants()

fun MainActivity.texts(): List<String> =
    nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

/** Clicks the HUD's control that shows label, or the switch when label is null. */
fun MainActivity.click(label: String?) {
    // Throws NoSuchElementException when no node matches.
    val node = nodes().first { node ->
        if (label == null) node.config.getOrNull(SemanticsProperties.ToggleableState) != null
        else node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true
    }
    node.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}
