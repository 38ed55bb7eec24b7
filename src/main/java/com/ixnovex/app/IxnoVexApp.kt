/*
 * At startup, an IO-dispatched coroutine reads the stored session token and license status and
 * schedules background sync only for a real token with an active license.
 */
package com.ixnovex.app

import android.app.Application
import com.ixnovex.app.data.SessionStore
import com.ixnovex.app.sync.SyncScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class IxnoVexApp : Application() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        scope.launch {
            val store = SessionStore(this@IxnoVexApp)
            val token = store.token()
            // Sync is skipped for a null, blank or "offline-demo" token; the license is then read
            // only for real tokens.
            if (token.isNullOrBlank() || token == "offline-demo") return@launch
            val licenseActive = store.licenseStatus().equals("active", ignoreCase = true)
            if (licenseActive) {
                SyncScheduler.schedule(this@IxnoVexApp)
            }
        }
    }
}
