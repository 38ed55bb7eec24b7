package com.ixnovex.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixnovex.app.AppViewModel
import com.ixnovex.app.UiState
import com.ixnovex.app.data.DisplayMode
import com.ixnovex.app.theme.Muted

/** 我的：账号、授权、同步、显示方式与退出登录。 */
@Composable
internal fun ProfileTab(state: UiState, vm: AppViewModel, onRequestCalendarAccess: () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(state.userName, style = MaterialTheme.typography.headlineSmall)
        Text("授权状态：${state.licenseStatus.ifBlank { "未知" }}")
        Text(if (state.isLicensed) "已授权，后台定时同步已开启" else "未授权，后台不会定时同步", color = Muted)
        state.statusText?.let { Text(it) }
        Button(onClick = { vm.sync() }, enabled = !state.loading) { Text(if (state.loading) "同步中…" else "立即同步") }
        Text("显示方式", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = state.displayMode == DisplayMode.APP,
                onClick = { vm.setDisplayMode(DisplayMode.APP) },
                label = { Text("App 界面") },
            )
            FilterChip(
                selected = state.displayMode == DisplayMode.SYSTEM,
                onClick = { vm.setDisplayMode(DisplayMode.SYSTEM) },
                label = { Text("系统日历") },
            )
        }
        if (state.needsCalendarPermission) {
            Button(onClick = onRequestCalendarAccess) { Text("授予日历权限") }
        }
        OutlinedButton(onClick = logoutAction(vm)) { Text("退出登录") }
    }
}
