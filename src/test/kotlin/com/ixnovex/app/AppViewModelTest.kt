package com.ixnovex.app

import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.ixnovex.app.data.CloudApi
import com.ixnovex.app.data.PushBody
import com.ixnovex.app.data.TodoItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    @get:Rule
    val cloud = CloudRule()

    private fun registered(name: String): AppViewModel {
        val vm = cloud.newViewModel()
        vm.login(name, "secret1", register = true)
        cloud.waitFor { vm.state.value.message == "同步完成" }
        return vm
    }

    private fun token() = runBlocking { cloud.store.token()!! }

    @Test
    fun refusedLicenceLeavesTheSessionUnlicensedWithNoScheduleAndAStoredSessionIsRestored() {
        val vm = registered("amy")
        val s = vm.state.value
        assertEquals("inactive", s.licenseStatus)
        assertFalse(s.isLicensed)
        val work = WorkManager.getInstance(cloud.app).getWorkInfosForUniqueWork("da_periodic_sync").get()
        assertTrue(work.none { it.state == WorkInfo.State.ENQUEUED })

        vm.addTodo("买牛奶")
        cloud.waitFor { runBlocking { CloudApi().pull(token()).todos.size } == 1 }
        val restored = cloud.newViewModel()
        cloud.waitFor { restored.state.value.loggedIn }
        assertEquals("amy", restored.state.value.userName)
        assertEquals(listOf("买牛奶"), restored.state.value.todos.map { it.title })
    }

    @Test
    fun demoLoginOpensOfflineOnlyWhenTheServerIsUnreachableAndIsDroppedOnceItAnswers() {
        System.setProperty(CloudApi.BASE_PROPERTY, "http://127.0.0.1:1")
        val vm = cloud.newViewModel()
        vm.login("demo", "wrong", register = false)
        cloud.waitFor { vm.state.value.message != null }
        assertEquals("无法连接服务器，请检查网络或稍后重试", vm.state.value.message)
        vm.login("demo", "demo123456", register = true)
        cloud.waitFor { !vm.state.value.loading }
        assertFalse(vm.state.value.loggedIn)

        vm.login("demo", "demo123456", register = false)
        cloud.waitFor { vm.state.value.loggedIn }
        assertEquals("当前无法连接云端，已进入离线体验", vm.state.value.message)
        vm.addTodo("离线待办")
        cloud.waitFor { vm.state.value.todos.size == 1 }

        System.setProperty(CloudApi.BASE_PROPERTY, cloud.stub.baseUrl)
        val back = cloud.newViewModel()
        cloud.waitFor { back.state.value.message != null }
        assertEquals("网络已恢复，请重新登录以同步云端数据", back.state.value.message)
        assertFalse(back.state.value.loggedIn)
        assertNull(runBlocking { cloud.store.token() })
    }

    @Test
    fun syncTakesANewerServerCopyPushesLocalEditsAndLogsThem() {
        val vm = registered("bob")
        val other = CloudApi()
        runBlocking {
            other.push(token(), PushBody(listOf(TodoItem("t1", "交报告")), emptyList(), System.currentTimeMillis()))
        }
        vm.clearMessage()
        vm.sync()
        cloud.waitFor { vm.state.value.message == "同步完成" }
        assertEquals(listOf("交报告"), vm.state.value.todos.map { it.title })
        assertEquals("云端 1 待办 · 0 日程", vm.state.value.statusText)

        vm.toggleTodo("t1")
        cloud.waitFor { runBlocking { other.syncLogs(token(), 1).logs.single().trigger } == "edit" }
        val logs = runBlocking { other.syncLogs(token(), limit = 3).logs }
        assertEquals(3, logs.size)
        assertEquals(listOf("push", "pull", "push"), logs.map { it.action })
        assertEquals(runBlocking { cloud.store.ensureInstallId() }, logs[0].device)
        assertTrue(logs[0].at >= logs[1].at)
        assertTrue(runBlocking { other.pull(token()).todos.single().isDone })
    }

    @Test
    fun aPushRefusedWithAConflictTakesTheServerCopy() {
        val vm = registered("cat")
        val other = CloudApi()
        val looper = shadowOf(Looper.getMainLooper())
        fun logCount() = runBlocking { other.syncLogs(token(), 100).logs.size }
        val before = logCount()
        vm.sync()
        // Let the sync run up to its pull, then another device writes before the sync pushes.
        while (logCount() == before) {
            if (!looper.isIdle) looper.runOneTask() else Thread.sleep(5)
        }
        runBlocking {
            other.push(token(), PushBody(listOf(TodoItem("t9", "别处的待办")), emptyList(), System.currentTimeMillis() + 60_000))
        }
        cloud.waitFor { vm.state.value.todos.isNotEmpty() }
        assertEquals("已拉取服务器版本", vm.state.value.message)
        assertEquals(listOf("别处的待办"), vm.state.value.todos.map { it.title })
        assertEquals("conflict", runBlocking { other.syncLogs(token(), 2).logs }[1].result)
    }
}
