/*
 * Holds the app's named color values and one light Material 3 color scheme built from some of
 * them. IxnoVexTheme passes that scheme to MaterialTheme, so composables inside content read these
 * colors from it. The Card colors are not part of the scheme and are only reachable as top-level
 * values.
 */
package com.ixnovex.app.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val BluePrimary = Color(0xFF3B82F6)
val BlueSoft = Color(0xFFDBEAFE)
val Ink = Color(0xFF0F172A)
val Muted = Color(0xFF64748B)
val SoftBg = Color(0xFFF8FAFC)
val CardPink = Color(0xFFFFE4E6)
val CardYellow = Color(0xFFFEF9C3)
val CardGreen = Color(0xFFDCFCE7)

private val LightColors = lightColorScheme(
    primary = BluePrimary,
    onPrimary = Color.White,
    secondary = BlueSoft,
    onSecondary = Ink,
    background = SoftBg,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
)

/**
 * Always applies LightColors; nothing here checks the system dark-mode setting.
 */
@Composable
fun IxnoVexTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColors,
        content = content,
    )
}
