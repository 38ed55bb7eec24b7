/*
 * Stand-in for the cloud sync service, which can't be had here: a small in-memory replacement written
 * from CloudApi's calls and the data classes in data/, not the real server. It keeps accounts with
 * passwords and tokens, one workspace per user with its revision, the sync log and workspace counts.
 * Its licence endpoint always refuses: no account here ever has an active licence.
 */
package stubs

import com.ixnovex.app.data.AuthResponse
import com.ixnovex.app.data.AuthUser
import com.ixnovex.app.data.EventItem
import com.ixnovex.app.data.LicenseStatusResponse
import com.ixnovex.app.data.PushBody
import com.ixnovex.app.data.SyncLogEntry
import com.ixnovex.app.data.SyncLogsResponse
import com.ixnovex.app.data.SyncPayload
import com.ixnovex.app.data.TodoItem
import com.ixnovex.app.data.WorkspaceMeta
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Runs a JDK HttpServer on a loopback port that the system picks, and answers each request inside
 * one synchronized route, so the account and token maps need no other locking. Health, register
 * and login need no login, while any other path needs a Bearer token that signIn issued, or it
 * gets 401. Decoding failures become 400 and unknown paths become 404. A push is accepted only
 * when its revisedAt is not below the stored one, and every pull and push puts a log entry at the
 * front, so the newest comes first.
 */
class CloudStub : AutoCloseable {
    @Serializable
    private class Credentials(val username: String = "", val password: String = "")

    private class Account(val id: String, val username: String, val password: String) {
        var todos: List<TodoItem> = emptyList()
        var events: List<EventItem> = emptyList()
        var revisedAt = 0L
        val logs = ArrayDeque<SyncLogEntry>()
    }

    private val accounts = HashMap<String, Account>()
    private val tokens = HashMap<String, Account>()
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            try {
                answer(ex)
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun answer(ex: HttpExchange) {
        val (status, body) = try {
            synchronized(this) { route(ex) }
        } catch (e: SerializationException) {
            400 to error("请求格式错误")
        } catch (e: IllegalArgumentException) {
            400 to error("请求格式错误")
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(ex: HttpExchange): Pair<Int, String> {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().decodeToString()
        when ("${ex.requestMethod} $path") {
            "GET /health" -> return 200 to """{"ok":true}"""
            "POST /api/auth/register" -> return register(json.decodeFromString(body))
            "POST /api/auth/login" -> return login(json.decodeFromString(body))
        }
        val account = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?: return 401 to error("未登录或登录已过期")
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            val (k, v) = it.split("=", limit = 2)
            k to URLDecoder.decode(v, Charsets.UTF_8.name())
        }
        return when ("${ex.requestMethod} $path") {
            "GET /api/sync" -> pull(account, query)
            "PUT /api/sync" -> push(account, json.decodeFromString(body))
            "GET /api/sync/logs" -> {
                val limit = query["limit"]?.toIntOrNull() ?: 30
                200 to json.encodeToString(SyncLogsResponse(ok = true, logs = account.logs.take(limit)))
            }
            "GET /api/workspace" -> 200 to json.encodeToString(
                WorkspaceMeta(
                    ok = true,
                    userId = account.id,
                    revisedAt = account.revisedAt,
                    todoCount = account.todos.size,
                    eventCount = account.events.size,
                    storage = "memory",
                ),
            )
            "POST /api/license/status" -> 200 to json.encodeToString(
                LicenseStatusResponse(ok = true, status = "inactive", allowed = false, message = "未找到有效的桌面端年度订阅"),
            )
            else -> 404 to error("未知接口")
        }
    }

    private fun register(c: Credentials): Pair<Int, String> {
        val name = c.username.trim()
        if (name.isEmpty() || c.password.isEmpty()) return 400 to error("用户名和密码不能为空")
        if (name in accounts) return 409 to error("用户名已被注册")
        val account = Account(UUID.randomUUID().toString(), name, c.password)
        accounts[name] = account
        return signIn(account)
    }

    private fun login(c: Credentials): Pair<Int, String> {
        val account = accounts[c.username.trim()]
        if (account == null || account.password != c.password) return 401 to error("用户名或密码错误")
        return signIn(account)
    }

    private fun signIn(account: Account): Pair<Int, String> {
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return 200 to json.encodeToString(
            AuthResponse(ok = true, token = token, user = AuthUser(account.id, account.username)),
        )
    }

    private fun pull(account: Account, query: Map<String, String>): Pair<Int, String> {
        log(account, "pull", "ok", query["trigger"], query["device"], query["platform"], "server", 0)
        return 200 to json.encodeToString(workspace(account, null))
    }

    /** A push older than the stored revision is refused with the server's copy. */
    private fun push(account: Account, body: PushBody): Pair<Int, String> {
        if (body.revisedAt < account.revisedAt) {
            log(account, "push", "conflict", body.trigger, body.device, body.platform, "server", body.revisedAt)
            return 409 to json.encodeToString(workspace(account, "云端已有更新的版本"))
        }
        account.todos = body.todos
        account.events = body.events
        account.revisedAt = body.revisedAt
        log(account, "push", "ok", body.trigger, body.device, body.platform, "client", body.revisedAt)
        return 200 to json.encodeToString(workspace(account, null))
    }

    private fun workspace(account: Account, error: String?) = SyncPayload(
        ok = error == null,
        todos = account.todos,
        events = account.events,
        revisedAt = account.revisedAt,
        error = error,
    )

    private fun log(
        account: Account, action: String, result: String, trigger: String?, device: String?,
        platform: String?, winner: String, clientRevisedAt: Long,
    ) {
        account.logs.addFirst(
            SyncLogEntry(
                id = UUID.randomUUID().toString(),
                at = System.currentTimeMillis(),
                action = action,
                result = result,
                trigger = trigger,
                device = device,
                platform = platform,
                winner = winner,
                clientRevisedAt = clientRevisedAt,
                serverRevisedAt = account.revisedAt,
                todoCount = account.todos.size,
                eventCount = account.events.size,
            ),
        )
    }

    private fun error(message: String) = json.encodeToString(AuthResponse(error = message))
}
