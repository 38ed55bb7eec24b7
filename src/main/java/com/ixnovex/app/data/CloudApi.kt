/*
 * Wraps the cloud sync service in suspend calls that send JSON or query-string requests and decode
 * each reply into a typed model. Every call shares one OkHttp client and one Json instance and
 * runs on the IO dispatcher. Public methods choose a path, verb, optional bearer token and body,
 * then go through get, post or put into request. Failed replies raise ApiException, while health
 * only reports whether the service answers successfully.
 */
package com.ixnovex.app.data

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 云端同步服务的 HTTP 客户端（`/desktop-assistant/api/...`）。
 */
class CloudApi(private val baseUrl: String = System.getProperty(BASE_PROPERTY) ?: DEFAULT_BASE) {
    companion object {
        /** 默认云端地址。 */
        const val DEFAULT_BASE = "https://www.cloud-sync.example/desktop-assistant"
        /** 覆盖默认地址的系统属性，例如指向本机的替身服务器。 */
        const val BASE_PROPERTY = "ixnovex.cloud.base"
        /** 共享演示账号的用户名与密码。 */
        const val DEMO_USERNAME = "demo"
        const val DEMO_PASSWORD = "DEMO_PASSWORD_PLACEHOLDER"
        /** 合成的离线演示令牌。 */
        const val OFFLINE_TOKEN = "offline-demo"
    }

    /**
     * These timeouts apply to every call, including health: 20 seconds to connect and 30 seconds
     * to read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * ignoreUnknownKeys lets replies carry fields the models lack, and encodeDefaults makes push
     * send PushBody fields left at their defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true }
    private val media = "application/json; charset=utf-8".toMediaType()

    suspend fun health(): Boolean = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("$baseUrl/health").header("Accept", "application/json").get().build()
            // Any exception yields false, so an unreachable host and a non-2xx status look the
            // same to callers.
            client.newCall(req).execute().use { it.isSuccessful }
        } catch (e: Exception) { false }
    }

    suspend fun register(username: String, password: String): AuthResponse =
        post("/api/auth/register", """{"username":${jsonStr(username)},"password":${jsonStr(password)}}""")

    suspend fun login(username: String, password: String): AuthResponse =
        post("/api/auth/login", """{"username":${jsonStr(username)},"password":${jsonStr(password)}}""")

    suspend fun pull(token: String, trigger: String = "manual", device: String = "android"): SyncPayload {
        // 以查询参数携带触发方式与设备信息。
        val q = listOf("trigger" to trigger, "device" to device, "platform" to "android", "app" to "desktop-assistant-android")
            .joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8.name())}" }
        return get("/api/sync?$q", token)
    }

    suspend fun push(token: String, body: PushBody): SyncPayload =
        put("/api/sync", token, json.encodeToString(PushBody.serializer(), body))

    suspend fun syncLogs(token: String, limit: Int = 30): SyncLogsResponse =
        get("/api/sync/logs?limit=$limit", token)

    suspend fun workspace(token: String): WorkspaceMeta = get("/api/workspace", token)

    suspend fun licenseStatus(token: String, installId: String): LicenseStatusResponse =
        post("/api/license/status", """{"installId":${jsonStr(installId)}}""", token)

    /**
     * These helpers are inline with reified T so the caller's return type reaches decodeFromString
     * inside request.
     */
    private suspend inline fun <reified T> get(path: String, token: String? = null): T = request(path, "GET", token, null)
    private suspend inline fun <reified T> post(path: String, body: String, token: String? = null): T = request(path, "POST", token, body)
    private suspend inline fun <reified T> put(path: String, token: String?, body: String): T = request(path, "PUT", token, body)

    private suspend inline fun <reified T> request(path: String, method: String, token: String?, body: String?): T =
        withContext(Dispatchers.IO) {
            val b = Request.Builder()
                .url("$baseUrl$path")
                .header("Accept", "application/json")
            // Calls without a token, such as register and login, send no Authorization header.
            if (!token.isNullOrBlank()) b.header("Authorization", "Bearer $token")
            // A null body on POST or PUT is sent as {}, and any other method string falls back to
            // GET.
            when (method) {
                "POST" -> b.post((body ?: "{}").toRequestBody(media))
                "PUT" -> b.put((body ?: "{}").toRequestBody(media))
                else -> b.get()
            }
            client.newCall(b.build()).execute().use { res ->
                val text = res.body?.string() ?: ""
                if (!res.isSuccessful) {
                    // 解析响应中的 error 字段作为错误信息，失败时退回 HTTP 状态码。
                    val msg = runCatching { json.decodeFromString<AuthResponse>(text).error }.getOrNull() ?: "HTTP ${res.code}"
                    throw ApiException(msg, res.code, text)
                }
                json.decodeFromString(text)
            }
        }

    /**
     * Produces a quoted, escaped JSON string literal for the hand-built bodies.
     */
    private fun jsonStr(s: String): String = json.encodeToString(String.serializer(), s)
}
