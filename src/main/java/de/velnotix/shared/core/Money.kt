/*
 * Keeps money as a whole count of minor units in a Long, so sums and products stay exact; only
 * toDecimal and ofDecimal scale by ten to the power of the currency's decimals.
 */
package de.velnotix.shared.core

import kotlin.jvm.JvmInline
import kotlin.math.pow
import kotlin.math.roundToLong

/** Monetärer Wert in der kleinsten vollständigen Währungseinheit (z.B. Cent). */
@JvmInline
value class Money(val amountMinor: Long) {

    /** Wandelt in einen Double-Betrag in der Hauptwährungseinheit um. */
    fun toDecimal(currency: Currency): Double = amountMinor / 10.0.pow(currency.decimals)

    operator fun plus(other: Money): Money = Money(amountMinor + other.amountMinor)
    operator fun minus(other: Money): Money = Money(amountMinor - other.amountMinor)
    operator fun times(factor: Int): Money = Money(amountMinor * factor)
    operator fun unaryMinus(): Money = Money(-amountMinor)

    companion object {
        val ZERO: Money = Money(0L)
        fun ofMinor(amountMinor: Long): Money = Money(amountMinor)
        // Ties round toward positive infinity: 5.125 at 2 decimals gives 512.5, stored as 513.
        fun ofDecimal(amount: Double, currency: Currency): Money =
            Money((amount * 10.0.pow(currency.decimals)).roundToLong())
    }
}
