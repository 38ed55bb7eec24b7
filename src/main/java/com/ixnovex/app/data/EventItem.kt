/*
 * Serializable event needing id, title and startTime; endTime may be null, and the remaining
 * fields fall back to defaults when missing.
 */
package com.ixnovex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EventItem(
    val id: String,
    val title: String,
    val startTime: Long,
    val endTime: Long? = null,
    val isDone: Boolean = false,
    val note: String = "",
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L
)
