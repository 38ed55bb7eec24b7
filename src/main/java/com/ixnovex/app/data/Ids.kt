/*
 * Makes new string ids from random UUIDs, a fresh value on each newId call.
 */
package com.ixnovex.app.data

import java.util.UUID

object Ids {
    fun newId(): String = UUID.randomUUID().toString()
}
