package com.bridatro.takip

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.StandInServers

/**
 * The start (see README): the host's part of running the app. It starts the stand-in servers,
 * creates MainActivity with location granted, feeds it the GPS fixes of the track file given as
 * -Dtrack=..., prints the HUD state after each, and saves the screen as target/hud.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HudLauncher {
    @Test
    fun run() {
        // The servers come up before the activity, which asks for its config as it starts.
        StandInServers.start()
        val activity = startActivity()
        settle()
        println("start: ${activity.hudState.value}")
        // Each line is lat,lng,speed,bearing. Blank lines and lines starting with # are skipped,
        // and a line with fewer than four numbers throws.
        File(System.getProperty("track", "stubs/data/track.csv")).readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .forEach { line ->
                val (lat, lng, speed, bearing) = line.split(",").map { it.trim().toDouble() }
                // Speed is in m/s, as Location takes it: 25 shows on the HUD as 90 km/h.
                activity.fix(lat, lng, speed.toFloat(), bearing.toFloat())
                println("fix $lat,$lng: ${activity.hudState.value}")
                settle()
            }
        println("end: ${activity.hudState.value}")
        val view = activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        // The target folder must already exist, or opening the file throws.
        File("target/hud.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved to target/hud.png")
    }

    /** A second of the app's clock, while the servers answer in real time. */
    private fun settle() = repeat(10) {
        idle()
        // The ten 50 ms sleeps give the server threads half a second of real time to answer.
        Thread.sleep(50)
    }
}
