/*
 * Color constants for the two Material color schemes built in Theme.kt: the first group feeds the
 * dark scheme and the second the light one, while some values, such as the white text and the
 * accents, are shared by both.
 */
package com.velnotix.wms.ui.theme

import androidx.compose.ui.graphics.Color

// ===== 深色主题（default）=====
val PrimaryBlue = Color(0xFF1E3A8A)
val PrimaryTeal = Color(0xFF0891B2)
val SecondaryTeal = Color(0xFF06B6D4)
val DarkBackground = Color(0xFF0F172A)
val SidebarBackground = Color(0xFF1E293B)
val CardBackground = Color(0xFF334155)
val SurfaceColor = Color(0xFF475569)

/**
 * White also serves as the onPrimary, onSecondary and onError color in the light scheme.
 */
val TextPrimary = Color(0xFFFFFFFF)
val TextSecondary = Color(0xFFCBD5E1)
val TextTertiary = Color(0xFF94A3B8)

val AccentGreen = Color(0xFF22C55E)
val AccentOrange = Color(0xFFF97316)
val AccentRed = Color(0xFFEF4444)
val AccentYellow = Color(0xFFFBBF24)

// ===== 浅色主题 =====
// 蓝白/灰白风格：白色背景 + 浅灰蓝卡片
val LightBackground = Color(0xFFFFFFFF)        // 纯白底
val LightSurface = Color(0xFFF8FAFC)           // 浅灰蓝卡片底
val LightTextPrimary = Color(0xFF1E293B)        // 深灰蓝正文（对应深色的 SidebarBackground）
val LightTextSecondary = Color(0xFF475569)      // 次要文字（对应深色的 SurfaceColor）
