package com.bridatro.takip

/**
 * The EGM answers for the tasks this worker ran.
 */
data class SubmitRequest(
    val worker_id: String,
    val results: List<TaskResult>
)
