package com.ixnovex.app

import android.Manifest
import android.provider.CalendarContract
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ixnovex.app.data.CloudApi
import com.ixnovex.app.data.PushBody
import com.ixnovex.app.data.TodoItem
import kotlinx.coroutines.runBlocking
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor

/** The jobs that start on the screens, through MainActivity against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule(order = 0)
    val cloud = CloudRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 10_000)

    private fun signIn(username: String, password: String, register: Boolean) {
        compose.onNodeWithText("用户名").performTextInput(username)
        compose.onNodeWithText("密码").performTextInput(password)
        if (register) compose.onNodeWithText("没有账号，去注册").performClick()
        compose.onNodeWithText(if (register) "注册" else "登录").performClick()
    }

    private fun token() = runBlocking { cloud.store.token()!! }

    @Test
    fun registerFromTheLoginScreenOpensTheTabs() {
        waitForText("账号登录")
        signIn("amy", "secret1", register = true)
        waitForText("同步完成")
        compose.onNodeWithText("日历").assertExists()
        compose.onNodeWithText("我的").performClick()
        waitForText("授权状态：inactive")
        compose.onNodeWithText("云端 0 待办 · 0 日程").assertExists()
    }

    @Test
    fun wrongPasswordShowsTheServersErrorThenTheRightOneLogsIn() {
        runBlocking { CloudApi().register("bob", "secret1") }
        signIn("bob", "wrong", register = false)
        waitForText("用户名或密码错误")
        compose.onNodeWithText("账号登录").assertExists()
        compose.onNodeWithText("密码").performTextReplacement("secret1")
        compose.onNodeWithText("登录").performClick()
        waitForText("同步完成")
    }

    @Test
    fun demoLoginOpensAnOfflineSessionWhileTheServerIsUnreachable() {
        cloud.stub.close()
        signIn("demo", "demo123456", register = false)
        waitForText("当前无法连接云端，已进入离线体验")
        compose.onNodeWithText("待办").performClick()
        waitForText("暂无待办")
    }

    @Test
    fun addedTodoIsPushedAndTickedOnTheTodoTab() {
        signIn("cat", "secret1", register = true)
        waitForText("同步完成")
        compose.onNodeWithText("待办").performClick()
        waitForText("暂无待办")
        compose.onNodeWithText("添加").performClick()
        compose.onNodeWithText("标题").performTextInput("买牛奶")
        compose.onNodeWithText("保存").performClick()
        waitForText("买牛奶")
        compose.onNode(hasText("买牛奶") and isOff()).assertExists()
        cloud.waitFor { runBlocking { CloudApi().pull(token()).todos.map { it.title } } == listOf("买牛奶") }

        compose.onNodeWithText("买牛奶").performClick()
        compose.waitUntilAtLeastOneExists(hasText("买牛奶") and isOn(), 10_000)
        cloud.waitFor { runBlocking { CloudApi().pull(token()).todos.single().isDone } }
    }

    @Test
    fun eventAddedForAPickedDayShowsInMonthWeekAndDayViews() {
        signIn("dan", "secret1", register = true)
        waitForText("同步完成")
        compose.onNodeWithText("20").performClick()
        val day = LocalDate.now().withDayOfMonth(20)
        waitForText("${day.monthValue}月20日 的安排")
        compose.onNodeWithText("这一天没有安排").assertExists()

        compose.onNodeWithText("添加").performClick()
        compose.onNodeWithText("标题").performTextInput("周会")
        compose.onNodeWithText("开始时间").performTextReplacement("14:00")
        compose.onNodeWithText("结束时间").performTextReplacement("15:30")
        compose.onNodeWithText("保存").performClick()
        waitForText("14:00 – 15:30")
        compose.onNodeWithText("周会").assertExists()

        compose.onNodeWithText("周").performClick()
        compose.onNodeWithText("下一周").assertExists()
        compose.onNodeWithText("周会").assertExists()
        compose.onNode(hasText("日") and hasClickAction()).performClick()
        compose.onNodeWithText("下一日").performClick()
        waitForText("${day.plusDays(1).monthValue}月${day.plusDays(1).dayOfMonth}日 的安排")
        compose.onNodeWithText("这一天没有安排").assertExists()
        val events = runBlocking { CloudApi().pull(token()).events }
        assertEquals(listOf(day), events.map { it.toLocalDate() })
    }

    @Test
    fun profileSyncsByHandWritesTheSystemCalendarAndLogsOut() {
        signIn("eve", "secret1", register = true)
        waitForText("同步完成")
        runBlocking {
            CloudApi().push(
                token(),
                PushBody(listOf(TodoItem("t1", "交报告", dueDay = "2026-12-20")), emptyList(), System.currentTimeMillis() + 60_000),
            )
        }
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("知道了").performClick()
        compose.onNodeWithText("立即同步").performClick()
        waitForText("云端 1 待办 · 0 日程")

        compose.onNodeWithText("系统日历").performClick()
        waitForText("授予日历权限")
        shadowOf(cloud.app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // The host's calendar already holds the app's calendars.
        val resolver = shadowOf(cloud.app.contentResolver)
        resolver.setCursor(
            CalendarContract.Calendars.CONTENT_URI,
            RoboCursor().apply {
                setColumnNames(listOf("_id"))
                setResults(arrayOf(arrayOf<Any>(7L)))
            },
        )
        compose.onNodeWithText("授予日历权限").performScrollTo().performClick()
        waitForText("已写入系统日历")
        val titles = resolver.insertStatements
            .filter { it.uri == CalendarContract.Events.CONTENT_URI }
            .map { it.contentValues.getAsString(CalendarContract.Events.TITLE) }
        assertTrue(titles.toString(), "☐ 交报告" in titles)

        compose.onNodeWithText("退出登录").performScrollTo().performClick()
        waitForText("账号登录")
    }
}
