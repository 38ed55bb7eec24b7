/*
 * Carries a numeric status and body text, empty by default, beside the message.
 */
package com.ixnovex.app.data

class ApiException(
    message: String,
    val status: Int,
    val body: String = "",
) : Exception(message)
