package com.velnotix.wms.ui.landing

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Pairs an icon, title and accent colour with its click handler.
 */
data class DashboardAction(
    val icon: ImageVector,
    val title: String,
    val accent: Color,
    val onClick: () -> Unit,
)
