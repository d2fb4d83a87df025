package de.velnotix.shared.errortext

/** Ergebnis einer Klartext-Aufloesung. */
data class Klartext(
    /** Kann "" sein. */
    val supportCode: String,
    val title: String,
    val explanation: String,
    val category: ErrorCategory,
    val hint: String,
    val retriable: Boolean,
)
