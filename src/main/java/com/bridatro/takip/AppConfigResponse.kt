/*
 * Wraps the config data together with a status string.
 */
package com.bridatro.takip

data class AppConfigResponse(
    val status: String,
    val data: AppConfigData
)
