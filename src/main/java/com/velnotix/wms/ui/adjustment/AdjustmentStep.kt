package com.velnotix.wms.ui.adjustment

/** Schritte des Buchungs-Wizards. */
enum class AdjustmentStep { SCAN, QUANTITY, TRACKING, LOCATION, COMPLETED }
