package com.ixnovex.app.data

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to defaults: empty lists, revisedAt 0, ok and error null.
 */
@Serializable
data class SyncPayload(
    val ok: Boolean? = null,
    val todos: List<TodoItem> = emptyList(),
    val events: List<EventItem> = emptyList(),
    val revisedAt: Long = 0L,
    val error: String? = null,
)
