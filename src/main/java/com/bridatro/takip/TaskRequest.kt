package com.bridatro.takip

/**
 * Asks the master for up to limit route tasks for this worker.
 */
data class TaskRequest(
    val worker_id: String,
    val limit: Int
)
