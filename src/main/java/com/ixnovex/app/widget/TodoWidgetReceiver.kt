package com.ixnovex.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import com.ixnovex.app.MainActivity
import com.ixnovex.app.R
import com.ixnovex.app.data.SessionStore
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking

class TodoWidgetReceiver : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            appWidgetManager.updateAppWidget(id, buildTodoViews(context))
        }
    }

    override fun onEnabled(context: Context) {
        refreshTodo(context)
    }

    companion object {
        fun refreshTodo(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, TodoWidgetReceiver::class.java))
            // With no widgets placed, this returns before the blocking read.
            if (ids.isEmpty()) return
            val views = buildTodoViews(context)
            ids.forEach { mgr.updateAppWidget(it, views) }
        }

        private fun buildTodoViews(context: Context): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_todo)
            views.setOnClickPendingIntent(R.id.widget_root, openAppPendingIntent(context, 1001, MainActivity.TAB_TODOS))

            // Todos without a due day sort last
            val todos = runBlocking {
                SessionStore(context).loadTodos()
                    .filter { !it.isDone }
                    .sortedBy { it.dueDay ?: "9999" }
                    .take(5)
            }

            views.setTextViewText(R.id.widget_title, "待办")
            // Unlike the calendar widget, the subtitle shows only month and day, with no weekday.
            views.setTextViewText(R.id.widget_subtitle, LocalDate.now().format(DateTimeFormatter.ofPattern("M月d日")))
            bindLines(views, todos.map { "○  ${it.title}" }, "暂无待办")
            return views
        }
    }
}
