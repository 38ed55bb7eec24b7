package com.ixnovex.app.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixnovex.app.AppViewModel
import com.ixnovex.app.MainActivity
import com.ixnovex.app.theme.BlueSoft
import com.ixnovex.app.theme.Ink

/**
 * 根界面：未登录时是登录页，登录后是底部三个标签页。openTab 来自桌面组件的点击，选中对应标签后
 * 通过 onOpenTabConsumed 清掉。
 */
@Composable
fun AppRoot(
    vm: AppViewModel,
    openTab: String?,
    onOpenTabConsumed: () -> Unit,
    onRequestCalendarAccess: () -> Unit,
) {
    val state by vm.state.collectAsState()
    var tab by rememberSaveable { mutableStateOf(MainTab.Calendar) }
    var adding by rememberSaveable { mutableStateOf<AddKind?>(null) }

    LaunchedEffect(openTab) {
        when (openTab) {
            MainActivity.TAB_CALENDAR -> tab = MainTab.Calendar
            MainActivity.TAB_TODOS -> tab = MainTab.Todos
        }
        if (openTab != null) onOpenTabConsumed()
    }

    Scaffold(
        bottomBar = {
            if (state.loggedIn) {
                NavigationBar {
                    MainTab.entries.forEach { t ->
                        NavigationBarItem(
                            selected = tab == t,
                            onClick = { tab = t },
                            icon = {},
                            label = { Text(t.label) },
                        )
                    }
                }
            }
        },
        floatingActionButton = {
            if (state.loggedIn && tab != MainTab.Profile) {
                FloatingActionButton(onClick = {
                    adding = if (tab == MainTab.Todos) AddKind.Todo else AddKind.Event
                }) { Text("添加") }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            state.message?.let { msg ->
                Surface(color = BlueSoft) {
                    Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(msg, Modifier.weight(1f), color = Ink)
                        TextButton(onClick = vm::clearMessage) { Text("知道了") }
                    }
                }
            }
            Box(Modifier.weight(1f)) {
                if (!state.loggedIn) {
                    LoginScreen(state.loading) { u, p, register -> vm.login(u, p, register) }
                } else {
                    when (tab) {
                        MainTab.Calendar -> CalendarTab(state, vm::selectDay, vm::toggleTodo)
                        MainTab.Todos -> TodoTab(state.todos, vm::toggleTodo)
                        MainTab.Profile -> ProfileTab(state, vm, onRequestCalendarAccess)
                    }
                }
            }
        }
    }

    adding?.let { kind ->
        AddDialog(
            initial = kind,
            day = state.selectedDay,
            onDismiss = { adding = null },
            onAddEvent = { title, sh, sm, eh, em ->
                vm.addEvent(title, state.selectedDay, sh, sm, eh, em)
                adding = null
            },
            onAddTodo = { title ->
                vm.addTodo(title, state.selectedDay)
                adding = null
            },
        )
    }
}
