package com.velnotix.wms.ui.components

import androidx.compose.runtime.compositionLocalOf

/** Whether the soft keyboard is suppressed (display setting, provided by MainActivity). */
val LocalSuppressKeyboard = compositionLocalOf { true }
