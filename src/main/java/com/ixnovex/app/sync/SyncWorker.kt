/*
 * Runs one background sync pass. It first exits early with no token or in offline demo mode. If
 * the licence is not active, it cancels the periodic job. Otherwise it compares revision times,
 * then either pulls the cloud copy or pushes local data, and stores the server's result.
 */
package com.ixnovex.app.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ixnovex.app.data.CloudApi
import com.ixnovex.app.data.PushBody
import com.ixnovex.app.data.SessionStore
import com.ixnovex.app.widget.WidgetUpdater

/** 定期与云端同步待办与日程。 */
class SyncWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val store = SessionStore(applicationContext)
        val token = store.token() ?: return Result.success()   // 未登录：无事可做
        if (token == "offline-demo") return Result.success()   // 离线体验模式不联网
        // 未激活时停止周期同步并退出。
        if (!store.licenseStatus().equals("active", ignoreCase = true)) {
            // The job stays stopped until schedule is called again.
            SyncScheduler.cancel(applicationContext)
            return Result.success()
        }
        return try {
            val api = CloudApi()
            val device = store.ensureInstallId()
            val remote = api.pull(token, "timer", device)
            val localRevised = store.revisedAt()
            val localTodos = store.loadTodos()
            val localEvents = store.loadEvents()
            val localMax = maxOf(localTodos.maxOfOrNull { it.updatedAt } ?: 0L,
                localEvents.maxOfOrNull { it.updatedAt } ?: 0L)
            val pushAt = maxOf(localRevised, localMax)
            // Only a strictly newer cloud revision is pulled; equal revisions fall through to a
            // push.
            if (remote.revisedAt > localRevised) {
                // 云端更新：拉取
                store.saveLocal(remote.todos, remote.events, remote.revisedAt)
            } else {
                // 本地更新或持平：推送
                val body = PushBody(localTodos, localEvents, maxOf(pushAt, System.currentTimeMillis()), device = device, trigger = "timer")
                // The pushed revision is never earlier than now. The server's reply then replaces
                // local data, so the device keeps what the server returned.
                val r = api.push(token, body)
                store.saveLocal(r.todos, r.events, r.revisedAt)
            }
            // 数据变了，刷新主屏组件
            runCatching { WidgetUpdater.refreshAll(applicationContext) }
            Result.success()
        } catch (e: Exception) {
            Result.retry()   // 断网等 -> 让 WorkManager 退避重试
        }
    }
}
