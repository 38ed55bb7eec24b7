/*
 * Serializable user record; id and username default to null when absent.
 */
package com.ixnovex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthUser(
    val id: String? = null,
    val username: String? = null
)
