package com.velnotix.wms.ui.picking

/** Ablauf der Datumserfassung für Artikel mit MHD-Verwaltung. */
private enum class PickExpiryPhase { DAY, MONTH, YEAR }
