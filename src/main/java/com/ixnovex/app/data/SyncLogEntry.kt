package com.ixnovex.app.data

import kotlinx.serialization.Serializable

/** 同步日志条目 */
@Serializable
data class SyncLogEntry(
    val id: String? = null,
    val at: Long = 0,
    val action: String? = null,
    val result: String? = null,
    val trigger: String? = null,
    val device: String? = null,
    val platform: String? = null,
    val winner: String? = null,
    val clientRevisedAt: Long = 0,
    val serverRevisedAt: Long = 0,
    val todoCount: Int = 0,
    val eventCount: Int = 0,
    val message: String? = null
)
