package com.ixnovex.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

private val HOUR_MINUTE = DateTimeFormatter.ofPattern("H:mm")

/** 给选中的那一天添加日程（带开始、结束时间）或待办。 */
@Composable
internal fun AddDialog(
    initial: AddKind,
    day: LocalDate,
    onDismiss: () -> Unit,
    onAddEvent: (title: String, startHour: Int, startMinute: Int, endHour: Int, endMinute: Int) -> Unit,
    onAddTodo: (title: String) -> Unit,
) {
    var kind by rememberSaveable { mutableStateOf(initial) }
    var title by rememberSaveable { mutableStateOf("") }
    var start by rememberSaveable { mutableStateOf("09:00") }
    var end by rememberSaveable { mutableStateOf("10:00") }
    val startTime = runCatching { LocalTime.parse(start.trim(), HOUR_MINUTE) }.getOrNull()
    val endTime = runCatching { LocalTime.parse(end.trim(), HOUR_MINUTE) }.getOrNull()
    val ready = title.isNotBlank() && (kind == AddKind.Todo || (startTime != null && endTime != null))

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("添加到 ${day.format(MONTH_DAY)}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AddKind.entries.forEach { k ->
                        FilterChip(
                            selected = kind == k,
                            onClick = { kind = k },
                            label = { Text(if (k == AddKind.Event) "日程" else "待办") },
                        )
                    }
                }
                OutlinedTextField(title, { title = it }, label = { Text("标题") }, singleLine = true)
                if (kind == AddKind.Event) {
                    OutlinedTextField(start, { start = it }, label = { Text("开始时间") }, singleLine = true)
                    OutlinedTextField(end, { end = it }, label = { Text("结束时间") }, singleLine = true)
                }
            }
        },
        confirmButton = {
            TextButton(enabled = ready, onClick = {
                if (kind == AddKind.Todo) {
                    onAddTodo(title)
                } else if (startTime != null && endTime != null) {
                    onAddEvent(title, startTime.hour, startTime.minute, endTime.hour, endTime.minute)
                }
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
