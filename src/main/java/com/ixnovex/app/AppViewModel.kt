/*
 * Keeps the app's UI state in one StateFlow and drives it from a session store, a cloud API and
 * the device calendar. On creation it restores a saved session, ends an offline demo session if
 * the server answers, and then runs a silent sync. Login, sync and each edit run in
 * viewModelScope. Edits are saved locally first, shown, then pushed, and afterDataChanged writes
 * the data to the system calendar or refreshes widgets, depending on the display mode. The license
 * status decides whether background sync is scheduled or cancelled, and the token "offline-demo"
 * marks a local-only session that skips all server calls.
 */
package com.ixnovex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.ixnovex.app.data.ApiException
import com.ixnovex.app.data.CloudApi
import com.ixnovex.app.data.DisplayMode
import com.ixnovex.app.data.EventItem
import com.ixnovex.app.data.Ids
import com.ixnovex.app.data.PushBody
import com.ixnovex.app.data.SessionStore
import com.ixnovex.app.data.SystemCalendarBridge
import com.ixnovex.app.data.TodoItem
import com.ixnovex.app.sync.SyncScheduler
import com.ixnovex.app.widget.WidgetUpdater
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Every public action launches a coroutine and returns at once, so results arrive only through
 * state, and concurrent actions can interleave their store reads and writes at suspension points.
 */
class AppViewModel(
    app: Application,
    private val api: CloudApi,
    private val store: SessionStore,
) : AndroidViewModel(app) {

    /**
     * Built from the application context, so the bridge is not tied to any Activity.
     */
    private val calendarBridge = SystemCalendarBridge(app.applicationContext)

    /**
     * Every change goes through update, which applies the lambda atomically to the latest value,
     * so fields set by one coroutine are not lost to another.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            val token = store.token()
            val user = store.username().orEmpty()
            val mode = store.displayMode()
            val lic = store.licenseStatus()
            // With no saved token the state stays the default UiState and the user remains logged
            // out.
            if (token.isNullOrBlank()) return@launch

            // An offline demo session is dropped once the server is reachable again.
            if (token == "offline-demo") {
                // Any exception from the health check counts as offline through
                // getOrDefault(false), so the demo session is kept.
                val online = runCatching { api.health() }.getOrDefault(false)
                if (online) {
                    store.clearAuth()
                    _state.update {
                        it.copy(
                            loggedIn = false,
                            message = "网络已恢复，请重新登录以同步云端数据",
                        )
                    }
                    return@launch
                }
            }

            _state.update {
                it.copy(
                    loggedIn = true,
                    userName = user,
                    todos = store.loadTodos(),
                    events = store.loadEvents(),
                    displayMode = mode,
                    licenseStatus = lic,
                    isLicensed = lic.equals("active", true) || lic.equals("demo", true),
                    needsCalendarPermission = mode == DisplayMode.SYSTEM &&
                        !calendarBridge.hasPermission(),
                )
            }
            // The silent sync calls refreshLicense again, which schedules or cancels background
            // sync from the fresh server status.
            if (token != "offline-demo") {
                sync(silent = true)
                if (lic.equals("active", true)) {
                    SyncScheduler.schedule(getApplication())
                }
            }
        }
    }

    fun clearMessage() = _state.update { it.copy(message = null) }

    fun selectDay(day: LocalDate) = _state.update { it.copy(selectedDay = day) }

    /**
     * The mode is persisted before the state changes. SYSTEM without calendar permission only
     * raises needsCalendarPermission, so nothing is written until onCalendarPermissionResult
     * reports a grant.
     */
    fun setDisplayMode(mode: DisplayMode) {
        viewModelScope.launch {
            store.setDisplayMode(mode)
            val needPerm = mode == DisplayMode.SYSTEM && !calendarBridge.hasPermission()
            val msg = when (mode) {
                DisplayMode.APP -> "已切换为 App 界面（可添加桌面组件）"
                DisplayMode.SYSTEM -> if (needPerm) "请授予日历权限以写入系统日历" else "已切换为系统日历模式"
            }
            _state.update {
                it.copy(
                    displayMode = mode,
                    needsCalendarPermission = needPerm,
                    message = msg,
                )
            }
            if (mode == DisplayMode.SYSTEM && !needPerm) {
                applySystemCalendar()
            }
            if (mode == DisplayMode.APP) {
                WidgetUpdater.refreshAll(getApplication())
            }
        }
    }

    /**
     * A grant while in APP mode only clears the permission flag and shows no message.
     */
    fun onCalendarPermissionResult(granted: Boolean) {
        viewModelScope.launch {
            _state.update { it.copy(needsCalendarPermission = !granted) }
            if (granted && _state.value.displayMode == DisplayMode.SYSTEM) {
                applySystemCalendar()
                _state.update { it.copy(message = "已写入系统日历") }
            } else if (!granted) {
                _state.update { it.copy(message = "未获得日历权限，仍可使用 App 界面") }
            }
        }
    }

    /**
     * Register and login share one path. A reply without a token becomes an ApiException with
     * status 400 carrying the server's error text, so it lands in the catch below.
     */
    fun login(username: String, password: String, register: Boolean) {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, message = null) }
            try {
                val res = if (register) api.register(username, password) else api.login(username, password)
                val token = res.token ?: throw ApiException(res.error ?: "登录失败", 400)
                store.saveAuth(token, res.user?.username ?: username, res.user?.id)
                // The license is checked before the logged-in state is set, so any license message
                // it sets stays visible until the sync below clears it.
                refreshLicense(token)
                val mode = store.displayMode()
                _state.update {
                    it.copy(
                        loading = false,
                        loggedIn = true,
                        userName = res.user?.username ?: username,
                        displayMode = mode,
                        needsCalendarPermission = mode == DisplayMode.SYSTEM &&
                            !calendarBridge.hasPermission(),
                    )
                }
                // sync launches its own coroutine, so the logged-in state above is published
                // before the sync starts.
                sync(silent = false)
            } catch (error: Exception) {
                // The demo account falls back to a local offline session when the server is unreachable.
                val normalized = username.trim()
                // The offline fallback needs all three: a sign-in rather than a registration, the
                // demo account's fixed credentials, and a failure caused by the network. Any other
                // error only shows a message.
                val isDemo = normalized.equals("demo", ignoreCase = true) && password == "demo123456"
                if (register || !isDemo || !isNetworkFailure(error)) {
                    _state.update { it.copy(loading = false, message = friendlyLoginError(error)) }
                    return@launch
                }
                // Saving the sentinel token lets init, sync and pushNow recognise this session as
                // local-only.
                store.saveAuth("offline-demo", "demo", "offline-demo")
                _state.update {
                    it.copy(
                        loading = false,
                        loggedIn = true,
                        userName = "demo",
                        todos = store.loadTodos(),
                        events = store.loadEvents(),
                        message = "当前无法连接云端，已进入离线体验",
                        licenseStatus = "demo",
                        isLicensed = true,
                    )
                }
            }
        }
    }

    /**
     * An offline session is marked "demo" without any network call. Otherwise the server's status
     * for this install id is stored. Only "active" counts as licensed and schedules the background
     * worker, while any other status cancels it. "trial" and "active" clear the message, and other
     * statuses show the server's message or a default.
     */
    private suspend fun refreshLicense(token: String) {
        if (token == "offline-demo") {
            store.setLicenseStatus("demo")
            _state.update {
                it.copy(
                    licenseStatus = "demo",
                    isLicensed = true,
                )
            }
            return
        }
        runCatching {
            val installId = store.ensureInstallId()
            val status = api.licenseStatus(token, installId)
            store.setLicenseStatus(status.status.orEmpty())
            // status.status may be null; the nullable equals then returns false, so the license
            // counts as inactive.
            val active = status.status.equals("active", ignoreCase = true)
            val message = if (active || status.status.equals("trial", ignoreCase = true)) {
                null
            } else {
                status.message ?: "配套 App 需桌面端年度订阅后使用完整同步"
            }
            _state.update {
                it.copy(
                    message = message,
                    licenseStatus = status.status.orEmpty(),
                    isLicensed = active,
                )
            }
            if (active) {
                SyncScheduler.schedule(getApplication())
            } else {
                SyncScheduler.cancel(getApplication())
            }
        }.onFailure {
            // When the check fails, the shown status keeps its current value or becomes "unknown"
            // if blank, while isLicensed is recomputed from the last stored status.
            val stored = store.licenseStatus()
            _state.update {
                it.copy(
                    licenseStatus = it.licenseStatus.ifBlank { "unknown" },
                    isLicensed = stored.equals("active", true) || stored.equals("demo", true),
                )
            }
        }
    }

    /**
     * The scheduler is cancelled before auth is cleared, and the whole state resets to defaults.
     */
    fun logout() {
        viewModelScope.launch {
            SyncScheduler.cancel(getApplication())
            store.clearAuth()
            _state.value = UiState()
        }
    }

    /**
     * The trigger defaults to "auto" for silent runs and "manual" otherwise and is sent to the
     * server with pull and push.
     */
    fun sync(silent: Boolean = false, trigger: String = if (silent) "auto" else "manual") {
        viewModelScope.launch {
            val token = store.token() ?: return@launch
            // A manual sync ends the offline demo session and logs the user out; a silent one
            // leaves it untouched.
            if (token == "offline-demo") {
                if (!silent) {
                    SyncScheduler.cancel(getApplication())
                    store.clearAuth()
                    _state.value = UiState(message = "当前为离线模式，请重新登录后再同步")
                }
                return@launch
            }
            if (!silent) _state.update { it.copy(loading = true, message = null) }
            try {
                refreshLicense(token)
                val deviceId = store.ensureInstallId()
                val remote = api.pull(token, trigger, deviceId)
                val localRev = store.revisedAt()
                val localTodos = store.loadTodos()
                val localEvents = store.loadEvents()
                val localMax = maxOf(
                    localRev,
                    localTodos.maxOfOrNull { it.updatedAt } ?: 0L,
                    localEvents.maxOfOrNull { it.updatedAt } ?: 0L,
                )
                // The newer side wins: take the server copy, otherwise push the local one.
                val merged = if (remote.revisedAt > localRev) {
                    // Only localRev is compared: a remote value of 1200 against a localRev of 1000
                    // takes the server copy, and equal values push.
                    store.saveLocal(remote.todos, remote.events, remote.revisedAt)
                    remote.todos to remote.events
                } else {
                    val push = api.push(
                        token,
                        PushBody(
                            todos = localTodos,
                            events = localEvents,
                            revisedAt = maxOf(localMax, System.currentTimeMillis()),
                            device = deviceId,
                            trigger = trigger,
                        ),
                    )
                    // The server's reply to the push replaces the local copy, so what is stored is
                    // the server's result rather than what was sent.
                    store.saveLocal(push.todos, push.events, push.revisedAt)
                    push.todos to push.events
                }
                // A failed workspace call only leaves statusText null; the sync still counts as
                // done.
                val meta = runCatching { api.workspace(token) }.getOrNull()
                _state.update {
                    it.copy(
                        loading = false,
                        todos = merged.first,
                        events = merged.second,
                        message = if (silent) null else "同步完成",
                        statusText = meta?.let { m -> "云端 ${m.todoCount} 待办 · ${m.eventCount} 日程" },
                    )
                }
                afterDataChanged()
            } catch (error: ApiException) {
                // On a conflict the server version replaces the local data.
                if (error.status == 409 && !error.body.isNullOrBlank()) {
                    // The re-pull uses trigger "conflict". If it also fails, the original
                    // ApiException message is shown.
                    runCatching {
                        val deviceId = store.ensureInstallId()
                        val remote = api.pull(token, "conflict", deviceId)
                        store.saveLocal(remote.todos, remote.events, remote.revisedAt)
                        _state.update {
                            it.copy(
                                loading = false,
                                todos = remote.todos,
                                events = remote.events,
                                message = "已拉取服务器版本",
                            )
                        }
                        afterDataChanged()
                    }.onFailure {
                        _state.update {
                            it.copy(loading = false, message = error.message)
                        }
                    }
                } else {
                    _state.update { it.copy(loading = false, message = error.message) }
                }
            } catch (error: Exception) {
                // Any other failure, including network errors, only shows a message; local data is
                // unchanged.
                _state.update { it.copy(loading = false, message = error.message ?: "同步失败") }
            }
        }
    }

    /**
     * Blank titles are ignored. The same timestamp serves as updatedAt, createdAt and the store
     * revision, and the due day is stored as an ISO date string.
     */
    fun addTodo(title: String, dueDay: LocalDate = LocalDate.now()) {
        val name = title.trim()
        if (name.isEmpty()) return
        val now = System.currentTimeMillis()
        val todo = TodoItem(
            id = Ids.newId(),
            title = name,
            dueDay = dueDay.format(DAY),
            updatedAt = now,
            createdAt = now,
        )
        viewModelScope.launch {
            // Lists are reloaded from the store rather than taken from state, so each edit builds
            // on the persisted data.
            val localTodos = store.loadTodos() + todo
            val localEvents = store.loadEvents()
            store.saveLocal(localTodos, localEvents, now)
            _state.update { it.copy(todos = localTodos) }
            pushNow(localTodos, localEvents, now)
            afterDataChanged()
        }
    }

    /**
     * An unknown id leaves the list unchanged, but it is still saved and pushed with a new
     * revision.
     */
    fun toggleTodo(id: String) {
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            val localTodos = store.loadTodos().map {
                if (it.id == id) it.copy(isDone = !it.isDone, updatedAt = now) else it
            }
            val localEvents = store.loadEvents()
            store.saveLocal(localTodos, localEvents, now)
            _state.update { it.copy(todos = localTodos) }
            pushNow(localTodos, localEvents, now)
            afterDataChanged()
        }
    }

    fun addEvent(
        title: String,
        day: LocalDate = LocalDate.now(),
        startHour: Int,
        startMinute: Int = 0,
        endHour: Int,
        endMinute: Int = 0,
    ) {
        val name = title.trim()
        if (name.isEmpty()) return
        val zone = ZoneId.systemDefault()
        // Hours are clamped to 0..23 and minutes to 0..59, so an endHour of 24 becomes 23.
        val start = day.atTime(startHour.coerceIn(0, 23), startMinute.coerceIn(0, 59))
            .atZone(zone).toInstant().toEpochMilli()
        // Example: a start of 10:00 and an end of 09:30 give an end of 11:00; a start of 23:30 and
        // an end of 23:00 give an end of 00:30 on the next day.
        var end = day.atTime(endHour.coerceIn(0, 23), endMinute.coerceIn(0, 59))
            .atZone(zone).toInstant().toEpochMilli()
        // An end at or before the start becomes a one-hour event.
        if (end <= start) end = start + 3_600_000L
        val now = System.currentTimeMillis()
        val event = EventItem(
            id = Ids.newId(),
            title = name,
            startTime = start,
            endTime = end,
            updatedAt = now,
            createdAt = now,
        )
        viewModelScope.launch {
            val localTodos = store.loadTodos()
            val localEvents = store.loadEvents() + event
            store.saveLocal(localTodos, localEvents, now)
            // The selected day moves to the new event's day so it is shown at once.
            _state.update { it.copy(events = localEvents, selectedDay = day) }
            pushNow(localTodos, localEvents, now)
            afterDataChanged()
        }
    }

    /**
     * Skipped when there is no token or the session is offline. On success, the server's reply
     * replaces both the store and the shown lists.
     */
    private suspend fun pushNow(todos: List<TodoItem>, events: List<EventItem>, revisedAt: Long) {
        val token = store.token() ?: return
        if (token == "offline-demo") return
        try {
            val deviceId = store.ensureInstallId()
            val push = api.push(
                token,
                PushBody(todos, events, revisedAt, deviceId, trigger = "edit"),
            )
            store.saveLocal(push.todos, push.events, push.revisedAt)
            _state.update { it.copy(todos = push.todos, events = push.events) }
        } catch (error: Exception) {
            // Local changes stay saved; the next sync retries the push.
        }
    }

    /**
     * Reads the current state, so it must run after the new lists are in state. SYSTEM mode writes
     * only when permission is held, and widget refresh failures are ignored.
     */
    private suspend fun afterDataChanged() {
        if (_state.value.displayMode == DisplayMode.SYSTEM && calendarBridge.hasPermission()) {
            applySystemCalendar()
        }
        if (_state.value.displayMode == DisplayMode.APP) {
            runCatching { WidgetUpdater.refreshAll(getApplication()) }
        }
    }

    /**
     * Writes a snapshot of the current state's lists, and any exception from the bridge is
     * dropped.
     */
    private fun applySystemCalendar() {
        val s = _state.value
        runCatching { calendarBridge.syncAll(s.todos, s.events) }
    }

    /**
     * Walks the cause chain, so an exception that wraps a network error still counts. Any
     * IOException in the chain counts, not only the three named subclasses.
     */
    private fun isNetworkFailure(error: Throwable): Boolean {
        var current: Throwable? = error
        while (current != null) {
            when (current) {
                is UnknownHostException,
                is SocketTimeoutException,
                is ConnectException,
                is IOException,
                -> return true
            }
            current = current.cause
        }
        return false
    }

    /**
     * The network check comes first, so a wrapped network error gets the connection message rather
     * than its own text.
     */
    private fun friendlyLoginError(error: Throwable): String = when {
        isNetworkFailure(error) -> "无法连接服务器，请检查网络或稍后重试"
        error is ApiException -> error.message ?: "登录失败"
        else -> error.message ?: "登录失败"
    }

    companion object {
        val DAY: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

        fun factory(api: CloudApi, store: SessionStore): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    throw UnsupportedOperationException()
            }

        /**
         * The cast ignores modelClass, so any requested class gets an AppViewModel.
         */
        fun factory(app: Application, api: CloudApi, store: SessionStore): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    AppViewModel(app, api, store) as T
            }
    }
}

/**
 * The day is taken from the event's start in the device's time zone, so an event that crosses
 * midnight belongs to its start day.
 */
fun EventItem.toLocalDate(): LocalDate =
    Instant.ofEpochMilli(startTime).atZone(ZoneId.systemDefault()).toLocalDate()
