package com.ixnovex.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.ixnovex.app.data.TodoItem
import com.ixnovex.app.theme.CardYellow
import com.ixnovex.app.theme.Ink
import com.ixnovex.app.theme.Muted

/** 待办页：全部待办，未完成的在前，按到期日排序。 */
@Composable
internal fun TodoTab(todos: List<TodoItem>, onToggle: (String) -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        if (todos.isEmpty()) Text("暂无待办", color = Muted)
        todos.sortedWith(compareBy({ it.isDone }, { it.dueDay ?: "9999" })).forEach { TodoRow(it, onToggle) }
    }
}

@Composable
internal fun TodoRow(todo: TodoItem, onToggle: (String) -> Unit) {
    Card(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = CardYellow),
    ) {
        Row(
            Modifier.toggleable(value = todo.isDone, role = Role.Checkbox, onValueChange = { onToggle(todo.id) })
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = todo.isDone, onCheckedChange = null)
            Column(Modifier.padding(start = 8.dp)) {
                Text(
                    todo.title,
                    color = Ink,
                    textDecoration = if (todo.isDone) TextDecoration.LineThrough else null,
                )
                Text(todo.dueDay ?: "无期限", color = Muted)
            }
        }
    }
}
