package com.ixnovex.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixnovex.app.AppViewModel
import com.ixnovex.app.UiState
import com.ixnovex.app.theme.BluePrimary
import com.ixnovex.app.theme.CardGreen
import com.ixnovex.app.theme.Ink
import com.ixnovex.app.theme.Muted
import com.ixnovex.app.toLocalDate
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val TIME = DateTimeFormatter.ofPattern("HH:mm")
internal val MONTH_DAY = DateTimeFormatter.ofPattern("M月d日")

/** 日历页：月 / 周 / 日视图，点某天选中它，下方列出这一天的日程与待办。 */
@Composable
internal fun CalendarTab(state: UiState, onSelectDay: (LocalDate) -> Unit, onToggleTodo: (String) -> Unit) {
    var mode by rememberSaveable { mutableStateOf(CalViewMode.Month) }
    val day = state.selectedDay
    val dayText = day.format(MONTH_DAY)
    val busy = state.events.map { it.toLocalDate() }.toSet() +
        state.todos.mapNotNull { t -> t.dueDay?.let { runCatching { LocalDate.parse(it) }.getOrNull() } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CalViewMode.entries.forEach { m ->
                FilterChip(selected = mode == m, onClick = { mode = m }, label = { Text(m.label) })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { onSelectDay(step(day, mode, -1)) }) { Text("上一${mode.label}") }
            Text(
                when (mode) {
                    CalViewMode.Month -> day.format(DateTimeFormatter.ofPattern("yyyy年M月"))
                    CalViewMode.Week -> weekStart(day).format(MONTH_DAY) + " – " +
                        weekStart(day).plusDays(6).format(MONTH_DAY)
                    CalViewMode.Day -> day.format(DateTimeFormatter.ofPattern("yyyy年M月d日 E"))
                },
                Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
            TextButton(onClick = { onSelectDay(step(day, mode, 1)) }) { Text("下一${mode.label}") }
        }
        if (mode != CalViewMode.Day) {
            Row { WEEKDAYS.forEach { Text(it, Modifier.weight(1f), color = Muted, textAlign = TextAlign.Center) } }
        }
        when (mode) {
            CalViewMode.Month -> {
                val first = day.withDayOfMonth(1)
                val cells = List(first.dayOfWeek.value - 1) { null } +
                    (1..day.lengthOfMonth()).map { first.withDayOfMonth(it) }
                cells.chunked(7).forEach { week ->
                    Row {
                        week.forEach { d ->
                            if (d == null) Spacer(Modifier.weight(1f)) else DayCell(d, d == day, d in busy, onSelectDay)
                        }
                        repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
            CalViewMode.Week -> Row {
                (0L..6L).map { weekStart(day).plusDays(it) }.forEach { d -> DayCell(d, d == day, d in busy, onSelectDay) }
            }
            CalViewMode.Day -> Unit
        }

        Text("$dayText 的安排", Modifier.padding(top = 16.dp, bottom = 8.dp), style = MaterialTheme.typography.titleMedium)
        val events = state.events.filter { it.toLocalDate() == day }.sortedBy { it.startTime }
        val todos = state.todos.filter { it.dueDay == day.format(AppViewModel.DAY) }
        if (events.isEmpty() && todos.isEmpty()) Text("这一天没有安排", color = Muted)
        events.forEach { ev ->
            Card(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                colors = CardDefaults.cardColors(containerColor = CardGreen),
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(ev.title, color = Ink)
                    val end = ev.endTime ?: (ev.startTime + 3_600_000L)
                    Text("${clock(ev.startTime)} – ${clock(end)}", color = Muted)
                }
            }
        }
        todos.forEach { TodoRow(it, onToggleTodo) }
    }
}

private val WEEKDAYS = listOf("一", "二", "三", "四", "五", "六", "日")

@Composable
private fun RowScope.DayCell(d: LocalDate, selected: Boolean, busy: Boolean, onSelectDay: (LocalDate) -> Unit) {
    Box(
        Modifier.weight(1f).aspectRatio(1f).padding(2.dp).clip(CircleShape)
            .background(if (selected) BluePrimary else Color.Transparent)
            .clickable { onSelectDay(d) },
        contentAlignment = Alignment.Center,
    ) {
        Text(d.dayOfMonth.toString(), color = if (selected) Color.White else Ink)
        if (busy) {
            Box(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 4.dp).clip(CircleShape)
                    .background(if (selected) Color.White else BluePrimary).padding(2.dp),
            )
        }
    }
}

private fun weekStart(day: LocalDate): LocalDate = day.minusDays(day.dayOfWeek.value - 1L)

private fun step(day: LocalDate, mode: CalViewMode, by: Long): LocalDate = when (mode) {
    CalViewMode.Month -> day.plusMonths(by)
    CalViewMode.Week -> day.plusWeeks(by)
    CalViewMode.Day -> day.plusDays(by)
}

private fun clock(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalTime().format(TIME)
