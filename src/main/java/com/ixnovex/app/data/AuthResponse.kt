/*
 * Decodes an auth reply; each field is optional and is null when absent.
 */
package com.ixnovex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val ok: Boolean? = null,
    val token: String? = null,
    val user: AuthUser? = null,
    val error: String? = null,
)
