/*
 * Three main tabs, each holding the display label shown for it.
 */
package com.ixnovex.app.screens

enum class MainTab(val label: String) { Calendar("日历"), Todos("待办"), Profile("我的") }
