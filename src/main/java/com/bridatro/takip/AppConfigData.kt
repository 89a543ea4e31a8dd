/*
 * Holds the remote ad settings and the minimum supported app version.
 */
package com.bridatro.takip

data class AppConfigData(
    val ads_enabled: Boolean,
    val banner_ad_unit_id: String,
    val min_supported_version: Int
)
