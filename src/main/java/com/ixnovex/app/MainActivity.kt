/*
 * Hosts the Compose UI and feeds it a view model built from a CloudApi and a SessionStore. A tab
 * name taken from the launching intent is held in Compose state, passed to AppRoot, and cleared
 * once AppRoot reports it consumed; later intents replace it. Calendar permission results are
 * reduced to one boolean for the view model.
 */
package com.ixnovex.app

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixnovex.app.data.CloudApi
import com.ixnovex.app.data.SessionStore
import com.ixnovex.app.screens.AppRoot
import com.ixnovex.app.theme.IxnoVexTheme

class MainActivity : ComponentActivity() {
    private val api = CloudApi()
    /**
     * Lazy, so the application context is read only when the view model factory first needs it.
     */
    private val store by lazy { SessionStore(applicationContext) }
    private val vm: AppViewModel by viewModels {
        AppViewModel.factory(application, api, store)
    }

    /**
     * Registered as a field initializer, which places it before the activity starts, as the
     * Activity Result API requires.
     */
    private val calendarPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val granted = results[Manifest.permission.READ_CALENDAR] == true &&
            results[Manifest.permission.WRITE_CALENDAR] == true
        vm.onCalendarPermissionResult(granted)
    }

    private var openTab by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openTab = intent?.getStringExtra(EXTRA_OPEN_TAB)
        enableEdgeToEdge()
        setContent {
            IxnoVexTheme {
                AppRoot(
                    vm = vm,
                    openTab = openTab,
                    onOpenTabConsumed = { openTab = null },
                    onRequestCalendarAccess = {
                        calendarPermissionLauncher.launch(
                            arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
                        )
                    }
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Setting the state recomposes AppRoot with the new tab, even while the activity is
        // already running.
        openTab = intent.getStringExtra(EXTRA_OPEN_TAB)
    }

    companion object {
        const val EXTRA_OPEN_TAB = "open_tab"
        const val TAB_CALENDAR = "calendar"
        const val TAB_TODOS = "todos"
    }
}
