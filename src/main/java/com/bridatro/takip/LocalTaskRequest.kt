/*
 * Holds a worker id, a latitude and longitude, and a result limit for a local task request.
 */
package com.bridatro.takip

data class LocalTaskRequest(
    val worker_id: String,
    val lat: Double,
    val lng: Double,
    val limit: Int
)
