package com.ixnovex.app.data

import kotlinx.serialization.Serializable

/**
 * revisedAt has no default, so decoding fails when it is absent.
 */
@Serializable
data class PushBody(
    val todos: List<TodoItem>,
    val events: List<EventItem>,
    val revisedAt: Long,
    val device: String = "android",
    val platform: String = "android",
    val app: String = "desktop-assistant-android",
    val trigger: String = "manual",
)
