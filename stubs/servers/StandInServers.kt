// Stand-ins for the two servers the app talks to, which can't be had here, both HTTP on 127.0.0.1
// (JDK com.sun.net.httpserver and Gson), at the ports of the app's base-URL settings:
// - MasterServer: app/config from data/master-config.json; tasks/get hands out routes of
//   data/routes.json not handed out before; tasks/get_local the routes whose start lies nearest the
//   point; tasks/submit keeps the EGM points of each result as radar items, by id, with the time it
//   saw them; radars/nearby the kept items within the radius, with their age in minutes.
// - EgmServer: CreateRoute returns the points of data/egm-points.json that lie near the straight
//   route from A to B, sorted into EGM's lists, with the counts and the two end coordinates.
package stubs

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.cos
import kotlin.math.hypot

private val gson = Gson()
private val mapListType = object : TypeToken<List<Map<String, Any?>>>() {}.type

/** Starts both stand-ins on the app's ports, reading their data from dataDir. */
object StandInServers {
    const val MASTER_PORT = 8710
    const val EGM_PORT = 8720

    fun start(dataDir: File = File("stubs/data")) {
        MasterServer(dataDir).start(MASTER_PORT)
        EgmServer(dataDir).start(EGM_PORT)
    }
}

/** Metres east and north of origin, on a plane laid at origin (fine for a city's extent). */
private fun planar(originLat: Double, originLng: Double, lat: Double, lng: Double) = Pair(
    (lng - originLng) * 111_320.0 * cos(Math.toRadians(originLat)),
    (lat - originLat) * 110_540.0,
)

private fun metresBetween(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double =
    planar(lat1, lng1, lat2, lng2).let { (x, y) -> hypot(x, y) }

private fun Map<String, Any?>.number(key: String): Double? = when (val value = this[key]) {
    is Number -> value.toDouble()
    is String -> value.toDoubleOrNull()
    else -> null
}

private fun serve(port: Int, routes: Map<String, (HttpExchange) -> Any>) {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    routes.forEach { (path, handler) ->
        server.createContext(path) { exchange ->
            val body = runCatching { gson.toJson(handler(exchange)).toByteArray() to 200 }
                .getOrElse { gson.toJson(mapOf("status" to "error", "message" to it.message)).toByteArray() to 400 }
            println("[stand-in :$port] ${exchange.requestMethod} ${exchange.requestURI} -> ${body.second}")
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(body.second, body.first.size.toLong())
            exchange.responseBody.use { it.write(body.first) }
        }
    }
    server.start()
}

private fun HttpExchange.jsonBody(): Map<String, Any?> =
    gson.fromJson(requestBody.reader().readText(), Map::class.java).mapKeys { it.key as String }

private fun HttpExchange.query(): Map<String, String> = decodeForm(requestURI.rawQuery.orEmpty())

private fun decodeForm(form: String): Map<String, String> = form.split("&").filter { "=" in it }.associate {
    val (key, value) = it.split("=", limit = 2)
    URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
}

class MasterServer(dataDir: File) {
    private val config = gson.fromJson(File(dataDir, "master-config.json").readText(), Map::class.java)
    private val routes: List<Map<String, Any?>> = gson.fromJson(File(dataDir, "routes.json").readText(), mapListType)
    private val handedOut = mutableSetOf<Any?>()
    private val kept = ConcurrentHashMap<String, Pair<Map<String, Any?>, Long>>()

    fun start(port: Int) = serve(port, mapOf(
        "/app/config" to { _ -> config },
        "/tasks/get" to { exchange ->
            val limit = exchange.jsonBody().number("limit")!!.toInt()
            val tasks = synchronized(this) { routes.filter { it["task_id"] !in handedOut }.take(limit).onEach { handedOut += it["task_id"] } }
            mapOf("status" to "ok", "data" to tasks)
        },
        "/tasks/get_local" to { exchange ->
            val request = exchange.jsonBody()
            val (lat, lng) = request.number("lat")!! to request.number("lng")!!
            val nearest = routes.sortedBy { metresBetween(lat, lng, it.number("from_lat")!!, it.number("from_lng")!!) }
            mapOf("status" to "ok", "data" to nearest.take(request.number("limit")!!.toInt()))
        },
        "/tasks/submit" to { exchange ->
            val results = exchange.jsonBody()["results"] as List<*>
            val now = System.currentTimeMillis()
            results.forEach { result -> radarItems((result as Map<*, *>)["data"] as Map<*, *>).forEach { kept[it["id"] as String] = it to now } }
            mapOf("status" to "ok", "accepted" to results.size)
        },
        "/radars/nearby" to { exchange ->
            val query = exchange.query()
            val (lat, lng, radius) = listOf("lat", "lng", "radius").map { query.getValue(it).toDouble() }
            val now = System.currentTimeMillis()
            val items = kept.values
                .filter { (item, _) -> metresBetween(lat, lng, item.number("start_lat")!!, item.number("start_lng")!!) <= radius }
                .map { (item, seen) -> item + ("age_minutes" to (now - seen) / 60_000) }
            mapOf("status" to "ok", "data" to items)
        },
    ))

    /** The master's radar items for the points of one EGM answer. */
    private fun radarItems(egmData: Map<*, *>): List<Map<String, Any?>> = EGM_LISTS.flatMap { (list, radarType) ->
        (egmData[list] as? List<*>).orEmpty().map { it as Map<String, Any?> }.map { point ->
            mapOf(
                "id" to point["Id"], "name" to point["Name"], "province" to point["City"],
                "speed_limit" to (point.number("SpeedLimit") ?: 0.0).toInt(), "radar_type" to radarType,
                "length_km" to (point.number("LengthKm") ?: 0.0), "start_lat" to point.number("Latitude"),
                "start_lng" to point.number("Longitude"), "end_lat" to point.number("EndLatitude"),
                "end_lng" to point.number("EndLongitude"), "confidence" to "probable",
            )
        }
    }

    private companion object {
        val EGM_LISTS = listOf("Radars" to "radar", "EdsPoints" to "eds", "SpeedTunnels" to "corridor", "ControlPoints" to "control_point")
    }
}

class EgmServer(dataDir: File) {
    private val points: List<Map<String, Any?>> = gson.fromJson(File(dataDir, "egm-points.json").readText(), mapListType)

    fun start(port: Int) = serve(port, mapOf(
        "/ISAYWebPart/PolGenControlPointV2/CreateRoute" to { exchange ->
            val form = decodeForm(exchange.requestBody.reader().readText())
            val ends = listOf("fromLatitude", "fromLongitude", "toLatitude", "toLongitude").map { form[it]?.toDoubleOrNull() }
            if (ends.any { it == null }) {
                mapOf("success" to false, "data" to null, "message" to "Geçersiz koordinat")
            } else {
                val (fromLat, fromLng, toLat, toLng) = ends.map { it!! }
                val near = points.filter { nearRoute(fromLat, fromLng, toLat, toLng, it.number("Latitude")!!, it.number("Longitude")!!) }
                fun ofType(type: String) = near.filter { it["Type"] == type }
                val radars = ofType("radar")
                val controlPoints = ofType("control_point")
                val data = mapOf(
                    "SpeedTunnels" to ofType("speed_tunnel"), "EdsPoints" to ofType("eds"), "Radars" to radars,
                    "ControlPoints" to controlPoints, "RadarCount" to radars.size, "ControlPointCount" to controlPoints.size,
                    "Coordinates" to listOf(mapOf("Latitude" to fromLat, "Longitude" to fromLng), mapOf("Latitude" to toLat, "Longitude" to toLng)),
                )
                mapOf("success" to true, "data" to data, "message" to null)
            }
        },
    ))

    /** Whether the point lies within ROUTE_WIDTH_METRES of the straight segment from A to B. */
    private fun nearRoute(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double, lat: Double, lng: Double): Boolean {
        val (bx, by) = planar(fromLat, fromLng, toLat, toLng)
        val (px, py) = planar(fromLat, fromLng, lat, lng)
        val lengthSquared = bx * bx + by * by
        val t = if (lengthSquared == 0.0) 0.0 else ((px * bx + py * by) / lengthSquared).coerceIn(0.0, 1.0)
        return hypot(px - t * bx, py - t * by) <= ROUTE_WIDTH_METRES
    }

    private companion object {
        const val ROUTE_WIDTH_METRES = 1_000.0
    }
}
