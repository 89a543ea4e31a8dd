package com.bridatro.takip

/**
 * The route tasks the master handed to this worker.
 */
data class TaskResponse(
    val status: String,
    val data: List<RouteTask>
)
