package com.bridatro.takip

/**
 * One route for EgmApi.createRoute; the values are strings, as createRoute takes them.
 */
data class RouteTask(
    val task_id: String,
    val from_city_id: String,
    val from_district_id: String,
    val from_lat: String,
    val from_lng: String,
    val to_city_id: String,
    val to_district_id: String,
    val to_lat: String,
    val to_lng: String
)
