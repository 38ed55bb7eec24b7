package com.ixnovex.app.screens

/** 日历视图模式。 */
enum class CalViewMode(val label: String) { Month("月"), Week("周"), Day("日") }
