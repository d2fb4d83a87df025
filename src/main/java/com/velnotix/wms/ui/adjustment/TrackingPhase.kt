package com.velnotix.wms.ui.adjustment

/** Teilphasen des Tracking-Schritts. */
enum class TrackingPhase { BATCH, EXPIRY, SERIAL }
