package com.ixnovex.app.data

import kotlinx.serialization.Serializable

/** 待办事项，可关联某一天（dueDay 为 ISO 日期字符串），不带具体时间 */
@Serializable
data class TodoItem(
    val id: String,
    val title: String,
    /** 期望完成的日期，ISO 格式 yyyy-MM-dd；null = 无期限 */
    val dueDay: String? = null,
    val isDone: Boolean = false,
    val note: String = "",
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
)
