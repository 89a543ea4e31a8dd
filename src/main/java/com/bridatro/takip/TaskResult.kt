package com.bridatro.takip

/**
 * What EGM answered for one task.
 */
data class TaskResult(
    val task_id: String,
    val data: EgmData
)
