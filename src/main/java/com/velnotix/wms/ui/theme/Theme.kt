/*
 * Picks a dark or light Material 3 color scheme from a ThemeMode, tints the hosting window's
 * status bar to match, and wraps content in MaterialTheme. The two private schemes map the palette
 * constants onto Material roles. VelnoTixWmsTheme resolves darkness first, and then the status-bar
 * side effect and MaterialTheme both read that same chosen scheme.
 */
package com.velnotix.wms.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val DarkColorScheme = darkColorScheme(
    primary = PrimaryTeal,
    onPrimary = TextPrimary,
    secondary = SecondaryTeal,
    onSecondary = TextPrimary,
    tertiary = AccentGreen,
    onTertiary = TextPrimary,
    background = DarkBackground,
    onBackground = TextPrimary,
    surface = SidebarBackground,
    onSurface = TextPrimary,
    surfaceVariant = CardBackground,
    onSurfaceVariant = TextSecondary,
    error = AccentRed,
    onError = TextPrimary,
    outline = TextTertiary
)

/**
 * Both surface and surfaceVariant use LightSurface, so cards and plain surfaces share one tone
 * here, unlike in the dark scheme.
 */
private val LightColorScheme = lightColorScheme(
    primary = PrimaryBlue,        // 深蓝
    onPrimary = TextPrimary,
    secondary = PrimaryTeal,      // 青绿强调
    onSecondary = TextPrimary,
    tertiary = AccentGreen,
    onTertiary = TextPrimary,
    background = LightBackground,
    onBackground = LightTextPrimary,
    surface = LightSurface,
    onSurface = LightTextPrimary,
    surfaceVariant = LightSurface,
    onSurfaceVariant = LightTextSecondary,
    error = AccentRed,
    onError = TextPrimary,
    outline = LightTextSecondary
)

private val WmsTypography = Typography()

@Composable
fun VelnoTixWmsTheme(
    themeMode: ThemeMode = ThemeMode.FOLLOW_SYSTEM,
    content: @Composable () -> Unit
) {
    // FOLLOW_SYSTEM defers to the device's dark setting, while LIGHT and DARK override it.
    val isDark = when (themeMode) {
        ThemeMode.FOLLOW_SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val colorScheme = if (isDark) DarkColorScheme else LightColorScheme
    val view = LocalView.current

    // Skipped in edit mode, which layout previews use, so the Activity cast below only runs on a
    // real screen.
    if (!view.isInEditMode) {
        SideEffect {
            val window = (view.context as Activity).window
            // The status bar takes the surface color. Dark mode gives SidebarBackground with light
            // icons, and light mode gives LightSurface with dark icons, because the appearance
            // flag is set to !isDark.
            window.statusBarColor = colorScheme.surface.toArgb()
            // 浅色模式状态栏用深色图标，深色模式用浅色图标
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !isDark
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = WmsTypography,
        content = content
    )
}
