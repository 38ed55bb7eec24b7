package com.ixnovex.app

import com.ixnovex.app.data.DisplayMode
import com.ixnovex.app.data.EventItem
import com.ixnovex.app.data.TodoItem
import java.time.LocalDate

/**
 * Defaults describe a logged-out start; selectedDay reads today's date each time a copy is built
 * without it.
 */
data class UiState(
    val loading: Boolean = false,
    val loggedIn: Boolean = false,
    val userName: String = "",
    val todos: List<TodoItem> = emptyList(),
    val events: List<EventItem> = emptyList(),
    val selectedDay: LocalDate = LocalDate.now(),
    val message: String? = null,
    val statusText: String? = null,
    val displayMode: DisplayMode = DisplayMode.APP,
    val licenseStatus: String = "",
    val isLicensed: Boolean = false,
    val needsCalendarPermission: Boolean = false,
)
