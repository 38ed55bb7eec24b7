package com.ixnovex.app

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ixnovex.app.data.CloudApi
import com.ixnovex.app.data.EventItem
import com.ixnovex.app.data.TodoItem
import com.ixnovex.app.widget.CalendarWidgetReceiver
import com.ixnovex.app.widget.TodoWidgetReceiver
import com.ixnovex.app.widget.WidgetUpdater
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * A lower order makes CloudRule the outer rule. Its app and store exist before the compose
     * rule starts and are torn down after it.
     */
    @get:Rule(order = 0)
    val cloud = CloudRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val widgets get() = shadowOf(AppWidgetManager.getInstance(cloud.app))

    /**
     * A view that is present but not VISIBLE reads as null, so hidden lines and a hidden empty
     * label compare equal to null. The `!!` fails the test if the layout lacks the id.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    /** Places the widget empty, then fills the store and refreshes; returns the widget's view. */
    private fun place(receiver: Class<out android.appwidget.AppWidgetProvider>, empty: String, fill: suspend () -> Unit): View {
        // The widget is created with the loading layout. The asserts just below require that the
        // receiver has already replaced it with the empty state and no first line.
        val id = widgets.createWidget(receiver, R.layout.widget_loading)
        assertEquals(empty, widgets.getViewFor(id).text(R.id.widget_empty))
        assertEquals(null, widgets.getViewFor(id).text(R.id.widget_line1))
        runBlocking { fill() }
        WidgetUpdater.refreshAll(cloud.app)
        return widgets.getViewFor(id)
    }

    private fun tapOpens(view: View): Intent {
        view.findViewById<View>(R.id.widget_root)!!.performClick()
        return shadowOf(cloud.app).nextStartedActivity
    }

    @Test
    fun todoWidgetShowsTheNextFiveOpenTodosAndOpensTheTodoTab() {
        val view = place(TodoWidgetReceiver::class.java, "暂无待办") {
            val todos = (1..6).map { TodoItem("t$it", "待办$it", dueDay = "2026-12-1$it") } + TodoItem("d", "已完成", isDone = true)
            cloud.store.saveLocal(todos.reversed(), emptyList(), 1L)
        }
        assertEquals(listOf("○  待办1", "○  待办2", "○  待办3", "○  待办4", "○  待办5"), LINES.map { view.text(it) })
        assertEquals(null, view.text(R.id.widget_empty))

        val intent = tapOpens(view)
        assertEquals("todos", intent.getStringExtra(MainActivity.EXTRA_OPEN_TAB))
        val token = runBlocking { CloudApi().register("amy", "secret1").token!! }
        runBlocking { cloud.store.saveAuth(token, "amy", null) }
        // The activity is started from the intent the widget fired, with a signed-in account
        // already saved. newIntent then checks that a running activity also switches tabs.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        compose.waitUntil(10_000) { selected("待办") }
        activity.newIntent(Intent().putExtra(MainActivity.EXTRA_OPEN_TAB, MainActivity.TAB_CALENDAR))
        compose.waitUntil(10_000) { selected("日历") }
    }

    @Test
    fun calendarWidgetShowsTodaysEventsInOrderAndOpensTheCalendarTab() {
        val today = LocalDate.now()
        // The hour is converted to epoch millis in the system zone, so the widget's local-time
        // labels come back as whole hours.
        fun at(day: LocalDate, hour: Int) = day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val view = place(CalendarWidgetReceiver::class.java, "今天没有日程") {
            val events = listOf(
                EventItem("e1", "午餐", at(today, 12), at(today, 13)),
                EventItem("e2", "早会", at(today, 9)),
                EventItem("e3", "明天的事", at(today.plusDays(1), 9)),
            )
            cloud.store.saveLocal(emptyList(), events, 1L)
        }
        // The events are given out of order and e3 falls tomorrow. Only 早会 then 午餐 show, and the
        // three remaining lines are hidden.
        assertEquals(listOf("09:00-10:00  早会", "12:00-13:00  午餐", null, null, null), LINES.map { view.text(it) })
        assertEquals("calendar", tapOpens(view).getStringExtra(MainActivity.EXTRA_OPEN_TAB))
    }

    /**
     * runCatching turns a failed selection assertion into false, so waitUntil keeps polling until
     * the tab is selected or time runs out.
     */
    private fun selected(tab: String) = runCatching {
        compose.onNode(hasText(tab) and isSelectable()).assertIsSelected()
    }.isSuccess

    private companion object {
        val LINES = listOf(R.id.widget_line1, R.id.widget_line2, R.id.widget_line3, R.id.widget_line4, R.id.widget_line5)
    }
}
