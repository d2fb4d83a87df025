package com.velnotix.wms.ui.adjustment

/** Teilschritte der MHD-Erfassung. */
enum class ExpiryPhase { DAY, MONTH, YEAR }
