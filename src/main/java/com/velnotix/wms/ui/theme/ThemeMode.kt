package com.velnotix.wms.ui.theme

/**
 * FOLLOW_SYSTEM is the theme's default; LIGHT and DARK ignore the system setting.
 */
enum class ThemeMode {
    FOLLOW_SYSTEM,  // 跟随系统
    LIGHT,          // 强制浅色
    DARK            // 强制深色
}
