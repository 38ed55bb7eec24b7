/*
 * Decoded sync-log reply; fields absent from the input become null or an empty log list.
 */
package com.ixnovex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SyncLogsResponse(
    val ok: Boolean? = null,
    val logs: List<SyncLogEntry> = emptyList(),
    val error: String? = null,
)
