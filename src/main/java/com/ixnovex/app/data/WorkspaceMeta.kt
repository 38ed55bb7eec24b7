package com.ixnovex.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any key.
 */
@Serializable
data class WorkspaceMeta(
  val ok: Boolean? = null,
  val userId: String? = null,
  val revisedAt: Long = 0L,
  val todoCount: Int = 0,
  val eventCount: Int = 0,
  val storage: String? = null,
  val error: String? = null
)
