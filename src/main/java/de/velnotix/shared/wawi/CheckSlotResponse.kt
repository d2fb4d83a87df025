package de.velnotix.shared.wawi

/** Antwort auf eine Slot-Prüfung */
data class CheckSlotResponse(
    val available: Boolean = true,
    val currentActive: Int = 0,
    val maxSlots: Int = 1,
    val message: String? = null
)
