package com.ixnovex.app.widget

import android.content.Context

object WidgetUpdater {
    fun refreshAll(context: Context) {
        // Each refresh is wrapped separately, so one failing still lets the other run; failures
        // are discarded.
        runCatching { TodoWidgetReceiver.refreshTodo(context) }
        runCatching { CalendarWidgetReceiver.refreshCalendar(context) }
    }
}
