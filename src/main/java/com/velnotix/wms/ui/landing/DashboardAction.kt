package com.velnotix.wms.ui.landing

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private; pairs an icon, title and accent colour with its click handler.
 */
private data class DashboardAction(
    val icon: ImageVector,
    val title: String,
    val accent: Color,
    val onClick: () -> Unit,
)
