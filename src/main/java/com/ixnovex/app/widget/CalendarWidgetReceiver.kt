/*
 * Keeps home-screen calendar widgets showing today's events. The system's onUpdate callback and
 * the companion refreshCalendar both produce their RemoteViews through buildCalendarViews. That
 * builder reads stored events from SessionStore, keeps today's, and turns up to five of them into
 * start-end time lines for bindLines. refreshCalendar looks up every placed instance itself, so
 * app code can push fresh data without waiting for a system update. Tapping a widget opens
 * MainActivity on the calendar tab.
 */
package com.ixnovex.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import com.ixnovex.app.MainActivity
import com.ixnovex.app.R
import com.ixnovex.app.data.SessionStore
import com.ixnovex.app.toLocalDate
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking

class CalendarWidgetReceiver : AppWidgetProvider() {
    /**
     * Builds a separate RemoteViews per id, so each id triggers its own blocking storage read.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            appWidgetManager.updateAppWidget(id, buildCalendarViews(context))
        }
    }

    override fun onEnabled(context: Context) {
        refreshCalendar(context)
    }

    companion object {
        fun refreshCalendar(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, CalendarWidgetReceiver::class.java))
            // With no widgets placed, this returns before any blocking read of stored events.
            if (ids.isEmpty()) return
            val views = buildCalendarViews(context)
            // One RemoteViews is reused for every id because its content does not depend on the
            // id.
            ids.forEach { mgr.updateAppWidget(it, views) }
        }

        private fun buildCalendarViews(context: Context): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_calendar)
            views.setOnClickPendingIntent(R.id.widget_root, openAppPendingIntent(context, 1002, MainActivity.TAB_CALENDAR))

            // Both today and the formatted times below use the device's default zone and clock.
            val today = LocalDate.now()
            val fmt = DateTimeFormatter.ofPattern("HH:mm")
            // runBlocking holds the calling thread until loadEvents returns; when called from
            // onUpdate, that is the receiver's main thread.
            val lines = runBlocking {
                // Keeps only today's events, sorts them by ascending start time, and caps the list
                // at five, so a 09:00 event is listed before a 14:30 one.
                SessionStore(context).loadEvents()
                    .filter { it.toLocalDate() == today }
                    .sortedBy { it.startTime }
                    .take(5)
                    .map { ev ->
                        val startText = Instant.ofEpochMilli(ev.startTime)
                            .atZone(ZoneId.systemDefault()).toLocalTime().format(fmt)
                        // Events without an end time are shown as lasting one hour
                        val endText = Instant.ofEpochMilli(ev.endTime ?: ev.startTime + 3_600_000)
                            .atZone(ZoneId.systemDefault()).toLocalTime().format(fmt)
                        "$startText-$endText  ${ev.title}"
                    }
            }

            views.setTextViewText(R.id.widget_title, "日程")
            // The subtitle shows the month and day without zero padding, followed by the short
            // weekday name in the default locale.
            views.setTextViewText(R.id.widget_subtitle, today.format(DateTimeFormatter.ofPattern("M月d日 E")))
            // Passes the empty-day message to bindLines together with the lines.
            bindLines(views, lines, "今天没有日程")
            return views
        }
    }
}
