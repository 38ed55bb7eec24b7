package com.ixnovex.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * The delegate gives one DataStore for the "session" file that every SessionStore instance shares.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

class SessionStore(private val context: Context) {
    // ignoreUnknownKeys lets stored JSON with extra fields still decode, and encodeDefaults also
    // writes fields that hold default values.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val kToken = stringPreferencesKey("token")
    private val kUser = stringPreferencesKey("username")
    private val kUserId = stringPreferencesKey("user_id")
    private val kInstallId = stringPreferencesKey("install_id")
    private val kRevised = longPreferencesKey("revised_at")
    private val kTodos = stringPreferencesKey("todos_json")
    private val kEvents = stringPreferencesKey("events_json")
    private val kDisplayMode = stringPreferencesKey("display_mode")
    private val kLicenseStatus = stringPreferencesKey("license_status")

    // Emits on every change to the store, so the same token can be emitted again.
    val tokenFlow: Flow<String?> = context.dataStore.data.map { it[kToken] }
    val usernameFlow: Flow<String?> = context.dataStore.data.map { it[kUser] }

    suspend fun saveAuth(token: String, username: String, userId: String?) {
        context.dataStore.edit {
            it[kToken] = token
            it[kUser] = username
            // A null or blank userId leaves any stored id in place rather than clearing it.
            if (!userId.isNullOrBlank()) it[kUserId] = userId
        }
    }

    suspend fun clearAuth() {
        context.dataStore.edit {
            it.remove(kToken); it.remove(kUser); it.remove(kUserId); it.remove(kLicenseStatus)
        }
    }

    suspend fun token(): String? = context.dataStore.data.first()[kToken]
    suspend fun username(): String? = context.dataStore.data.first()[kUser]
    // Returns 0 when no local data has been saved yet.
    suspend fun revisedAt(): Long = context.dataStore.data.first()[kRevised] ?: 0L

    suspend fun ensureInstallId(): String {
        val cur = context.dataStore.data.first()[kInstallId]
        if (!cur.isNullOrBlank()) return cur
        // "and-" plus the first 16 hex characters of a dash-free random UUID gives a 20-character
        // id.
        val id = "and-" + UUID.randomUUID().toString().replace("-", "").take(16)
        context.dataStore.edit { it[kInstallId] = id }
        return id
    }

    suspend fun displayMode(): DisplayMode {
        val s = context.dataStore.data.first()[kDisplayMode] ?: return DisplayMode.APP
        // Stored names that no longer match a DisplayMode fall back to APP instead of throwing.
        return runCatching { DisplayMode.valueOf(s) }.getOrDefault(DisplayMode.APP)
    }

    suspend fun setDisplayMode(m: DisplayMode) {
        context.dataStore.edit { it[kDisplayMode] = m.name }
    }

    suspend fun licenseStatus(): String = context.dataStore.data.first()[kLicenseStatus] ?: ""

    suspend fun setLicenseStatus(status: String) {
        context.dataStore.edit { it[kLicenseStatus] = status }
    }

    suspend fun saveLocal(todos: List<TodoItem>, events: List<EventItem>, revisedAt: Long) {
        context.dataStore.edit {
            it[kTodos] = json.encodeToString(todos)
            it[kEvents] = json.encodeToString(events)
            // All three keys are written in one transaction, so revisedAt always matches the saved
            // lists.
            it[kRevised] = revisedAt
        }
    }

    suspend fun loadTodos(): List<TodoItem> {
        val s = context.dataStore.data.first()[kTodos] ?: return emptyList()
        // Corrupt or mismatched JSON gives an empty list instead of an exception.
        return runCatching { json.decodeFromString<List<TodoItem>>(s) }.getOrDefault(emptyList())
    }

    suspend fun loadEvents(): List<EventItem> {
        val s = context.dataStore.data.first()[kEvents] ?: return emptyList()
        return runCatching { json.decodeFromString<List<EventItem>>(s) }.getOrDefault(emptyList())
    }
}
