/*
 * Checks that ErrorTextResolver maps raw error text to a title, a category and a support code.
 * Text no rule matches falls back to GEN-000, and rule priority settles overlaps.
 */
package de.velnotix.shared.errortext

import org.junit.Assert.assertEquals
import org.junit.Test

class ErrorTextResolverTest {
    @Test
    fun carrierErrorAndTimeoutMapToTheirOwnRules() {
        val dpd = ErrorTextResolver.resolve("DPD login failed: invalid credentials")
        assertEquals("DPD: Label-/Authentifizierungsfehler", dpd.title)
        assertEquals(ErrorCategory.SELF_FIX, dpd.category)

        // This is matched by the message text alone, with no HTTP status given.
        val timeout = ErrorTextResolver.resolve("connect timed out after 10000ms")
        assertEquals("NET-TIMEOUT", timeout.supportCode)
        assertEquals("Keine Internetverbindung", timeout.title)
    }

    @Test
    fun unmatchedTextFallsBackAndPriorityDecides() {
        assertEquals("GEN-000", ErrorTextResolver.resolve("something odd").supportCode)
        // Rules after the DPD rule are reachable; the lower priority wins when two rules match.
        assertEquals("TERM-BROKEN-PIPE", ErrorTextResolver.resolve("write failed: Broken pipe").supportCode)
        // The 401 status does not move the result away from the refused-connection rule.
        assertEquals("OPI-ECONNREFUSED", ErrorTextResolver.resolve("Connection refused", httpStatus = 401).supportCode)
    }
}
