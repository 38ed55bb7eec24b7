/*
 * Holds a license status reply decoded by kotlinx.serialization.
 */
package com.ixnovex.app.data

import kotlinx.serialization.Serializable

/**
 * Absent keys take the defaults, so an omitted allowed decodes as false and daysLeft as zero.
 */
@Serializable
data class LicenseStatusResponse(
    val ok: Boolean? = null,
    val status: String? = null,
    val plan: String? = null,
    val allowed: Boolean = false,
    val daysLeft: Int = 0,
    val priceYuan: Double = 0.0,
    val message: String? = null,
    val error: String? = null
)
