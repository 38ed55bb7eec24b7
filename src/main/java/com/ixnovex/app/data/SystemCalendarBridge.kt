package com.ixnovex.app.data

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.TimeZone

/**
 * 把桌面助手的日程 / 待办同步到 **系统日历** （CalendarContract）。
 *
 * 设计要点：
 *  - 创建一个本地"桌面助手"日历条目（account_type = LOCAL），不需要登录任何账号
 *  - 每次同步前：先删该日历下带 da-id 标记的事件 → 再批量写入
 *  - description 字段写 "da-id:&lt;our_id&gt;" 便于反查；待办用 allDay 全天事件
 */
class SystemCalendarBridge(private val context: Context) {

    /**
     * A getter, so the resolver is read from the context on every use rather than stored.
     */
    private val cr get() = context.contentResolver

    /**
     * Both READ_CALENDAR and WRITE_CALENDAR must be granted; if either is missing, syncAll returns
     * without touching the provider.
     */
    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) ==
            PermissionChecker.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) ==
            PermissionChecker.PERMISSION_GRANTED

    /**
     * @param todos 全部待办（包括已完成的，但只写入 isDone=false 的）
     * @param events 要写入的事件列表
     */
    fun syncAll(todos: List<TodoItem>, events: List<EventItem>) {
        if (!hasPermission()) return
        val eventCalId = ensureCalendar(CAL_NAME_EVENTS, color = 0xFF2563EB.toInt())
        val todoCalId = ensureCalendar(CAL_NAME_TODOS, color = 0xFF16A34A.toInt())

        // Clearing before inserting means a repeated sync replaces earlier rows instead of adding
        // copies, and items no longer passed in simply disappear from the calendar.
        clearOwned(eventCalId)
        clearOwned(todoCalId)

        events.forEach { insertEvent(eventCalId, it) }
        todos.filterNot { it.isDone }.forEach { insertTodo(todoCalId, it) }
    }

    /**
     * Returns the existing id if there is one. Otherwise it inserts the calendar and parses the id
     * from the returned URI, falls back to a second lookup if the insert gave no URI, and returns
     * -1 if both fail.
     */
    private fun ensureCalendar(name: String, color: Int): Long {
        findCalendarId(name)?.let { return it }

        val values = ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, "desktop-assistant@local")
            put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(CalendarContract.Calendars.NAME, name)
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name)
            put(CalendarContract.Calendars.CALENDAR_COLOR, color)
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, "desktop-assistant@local")
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
        }
        // The provider only accepts new calendars through a sync-adapter URI that carries the
        // account name and type.
        val uri: Uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "desktop-assistant@local")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            .build()
        val inserted = cr.insert(uri, values)
        return inserted?.let { ContentUris.parseId(it) } ?: findCalendarId(name) ?: -1L
    }

    private fun findCalendarId(name: String): Long? {
        val projection = arrayOf(CalendarContract.Calendars._ID)
        // Matches on account name and calendar name only, not account type, and takes the first
        // row if several match.
        val sel = "${CalendarContract.Calendars.ACCOUNT_NAME}=? AND ${CalendarContract.Calendars.NAME}=?"
        val args = arrayOf("desktop-assistant@local", name)
        cr.query(CalendarContract.Calendars.CONTENT_URI, projection, sel, args, null)?.use { c ->
            if (c.moveToFirst()) return c.getLong(0)
        }
        return null
    }

    private fun clearOwned(calId: Long) {
        if (calId < 0) return
        // The prefix match removes every event in this calendar whose description starts with
        // "da-id:", whoever wrote it; events without that prefix stay.
        val sel = "${CalendarContract.Events.CALENDAR_ID}=? AND " +
            "${CalendarContract.Events.DESCRIPTION} LIKE ?"
        cr.delete(CalendarContract.Events.CONTENT_URI, sel,
            arrayOf(calId.toString(), "da-id:%"))
    }

    private fun insertEvent(calId: Long, e: EventItem) {
        if (calId < 0) return
        // A missing end defaults to one hour after the start, e.g. a start at 09:00 gives an end
        // at 10:00.
        val end = e.endTime ?: (e.startTime + 60 * 60 * 1000L)
        val v = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calId)
            put(CalendarContract.Events.TITLE, e.title)
            put(CalendarContract.Events.DESCRIPTION, "da-id:${e.id}")
            put(CalendarContract.Events.DTSTART, e.startTime)
            put(CalendarContract.Events.DTEND, end)
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED)
        }
        cr.insert(CalendarContract.Events.CONTENT_URI, v)
    }

    private fun insertTodo(calId: Long, t: TodoItem) {
        if (calId < 0) return
        // 没有具体时间的待办用 allDay 全天事件放到 dueDay
        val day = t.dueDay ?: return
        // Expects yyyy-MM-dd text; any other format throws DateTimeParseException, which ends
        // syncAll partway with the remaining items unwritten.
        val date = LocalDate.parse(day)
        // The all-day event starts at UTC midnight of the due day and ends exactly 24 hours later,
        // matching the UTC time zone set below.
        val startMs = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        val endMs = startMs + 24 * 3600_000L
        val v = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calId)
            put(CalendarContract.Events.TITLE, "☐ ${t.title}")
            put(CalendarContract.Events.DESCRIPTION, "da-id:${t.id}")
            put(CalendarContract.Events.DTSTART, startMs)
            put(CalendarContract.Events.DTEND, endMs)
            put(CalendarContract.Events.ALL_DAY, 1)
            put(CalendarContract.Events.EVENT_TIMEZONE, "UTC")
            put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED)
        }
        cr.insert(CalendarContract.Events.CONTENT_URI, v)
    }

    companion object {
        private const val CAL_NAME_EVENTS = "桌面助手·日程"
        private const val CAL_NAME_TODOS = "桌面助手·待办"
    }
}
