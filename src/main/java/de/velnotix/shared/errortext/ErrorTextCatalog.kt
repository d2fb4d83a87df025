/*
 * Maps raw failure data from payments, webhooks, mail, shipping, printers, sync, auth and
 * networking to fixed German user texts, each with a support code, a category and a retriable
 * flag. Each ErrorRule holds a priority and a list of matchers on raw text, HTTP status, terminal
 * result code or exception class. ErrorTextResolver sorts rules by ascending priority and returns
 * the first rule where any matcher fires; if none fires, it returns fallback. supportCodes()
 * gathers the codes of all rules plus the fallback, for listing or lookup. The catalog is
 * read-only, so callers only read it and never change its state.
 */
package de.velnotix.shared.errortext

/**
 * Der gepflegte Regelkatalog. Neue Fehler = einfach einen Eintrag hinzufuegen.
 *
 * supportCode darf "" sein.
 */
object ErrorTextCatalog {

    /**
     * Returned by the resolver only through its elvis branch, when no rule in rules matches. With
     * an empty matchers list, any() is false, so this rule cannot win through matching even if it
     * were added to rules. Example: resolve(null) with every other argument null makes every
     * Substring, HttpStatus, ResultCode and ExceptionClass matcher false, which yields GEN-000 and
     * retriable false. Its priority of 9999 sits above every rule priority, currently 10 to 60.
     */
    val fallback = ErrorRule(
        supportCode = "GEN-000", priority = 9999, matchers = emptyList(),
        category = ErrorCategory.CONTACT_SUPPORT, retriable = false,
        title = "Unbekannter Fehler",
        explanation = "Es ist ein Fehler aufgetreten, den wir nicht automatisch zuordnen konnten.",
        hint = "Bitte kontaktieren Sie den Support und nennen Sie den angezeigten Code.",
    )

    /**
     * List position does not decide the winner, because the resolver sorts by priority and stops
     * at the first rule with any matching matcher. Keep priorities distinct (now 10 to 60) and
     * give narrow rules lower numbers than broad ones like "DPD", "Bluetooth" or "timeout".
     * Example: raw "SMTP connect() failed: timeout" matches priority 22 and NET-TIMEOUT at 60, so
     * 22 wins. httpStatus 409 picks SYNC-REJECTED (41) before AUTH-401 (50) is checked. resultCode
     * 98 alone picks TERM-098. Several rules use supportCode "", which the resolver passes into
     * Klartext unchanged. Because supportCodes() removes duplicates, that value appears in its
     * result only once, sorted to the front.
     */
    val rules: List<ErrorRule> = listOf(

        // ============ KARTENZAHLUNG ============
        ErrorRule(
            supportCode = "TERM-098", priority = 10, retriable = true,
            category = ErrorCategory.SELF_FIX,
            matchers = listOf(
                Matcher.ResultCode(98),
                Matcher.Substring("ReturnCode=\"98\""),
                Matcher.Substring("ActionCode=\"98\""),
            ),
            title = "Kartenzahlung: Zeitabweichung am Terminal (Code 98)",
            explanation = "Das Terminal meldet Systemfehler 98 - meist eine zu grosse Abweichung von Datum/Uhrzeit.",
            hint = "Datum & Uhrzeit am Terminal/Tablet auf automatisch stellen und korrekt setzen, dann Zahlung wiederholen.",
        ),
        ErrorRule(
            supportCode = "TERM-569", priority = 11, retriable = true,
            category = ErrorCategory.SELF_FIX,
            // 569 nur als ResultCode matchen, NICHT als nacktes Substring:
            // "569" ist ein haeufiger Substring innerhalb langer Tokens.
            matchers = listOf(Matcher.ResultCode(569)),
            title = "Kartenzahlung derzeit nicht moeglich (Code 569)",
            explanation = "Der Zahlungsdienstleister (PayOne) ist aktuell nicht erreichbar oder gestoert.",
            hint = "Spaeter erneut versuchen oder Barzahlung anbieten. Haelt die Stoerung an, Support/PayOne-Status pruefen.",
        ),
        ErrorRule(
            supportCode = "TERM-637", priority = 12, retriable = true,
            category = ErrorCategory.CONTACT_SUPPORT,
            matchers = listOf(Matcher.ResultCode(637)),
            title = "Kartenzahlung abgelehnt (Code 637)",
            explanation = "Die Transaktion wurde vom Terminal/Acquirer mit Code 637 abgelehnt.",
            hint = "Andere Karte oder Barzahlung versuchen. Tritt der Fehler wiederholt auf, Support mit Code 637 kontaktieren.",
        ),

        // ============ WEBHOOKS ============
        ErrorRule(
            supportCode = "STRIPE-WEBHOOK", priority = 20,
            category = ErrorCategory.CONTACT_SUPPORT, retriable = false,
            matchers = listOf(
                Matcher.ExceptionClass("Stripe\\Exception\\SignatureVerificationException"),
                Matcher.Substring("Stripe webhook missing signature"),
                Matcher.Substring("Webhook signature"),
            ),
            title = "Stripe-Webhook konnte nicht verarbeitet werden",
            explanation = "Die Signatur des Stripe-Webhooks war ungueltig oder das Webhook-Secret stimmt nicht.",
            hint = "Webhook-Secret in den Service-Einstellungen mit dem Stripe-Dashboard abgleichen. Bei wiederholtem Auftreten Support kontaktieren.",
        ),

        // ============ MAIL / DMS ============
        ErrorRule(
            supportCode = "MAIL-IMAP-AUTH", priority = 21,
            category = ErrorCategory.SELF_FIX, retriable = false,
            matchers = listOf(
                Matcher.Substring("AUTHENTICATIONFAILED"),
                Matcher.Substring("IMAP AUTH LOGIN failed"),
                Matcher.Substring("IMAP AUTH PLAIN failed"),
                Matcher.Substring("Authentication failed"),
            ),
            title = "E-Mail-Postfach: Anmeldung fehlgeschlagen",
            explanation = "Die IMAP-Zugangsdaten fuer den Mail-Abruf (DMS) wurden vom Mailserver abgelehnt.",
            hint = "Benutzername/Passwort im Kundencenter pruefen. Bei Gmail ein App-Passwort verwenden (kein Kontopasswort).",
        ),
        ErrorRule(
            // Muss VOR NET-TIMEOUT stehen (niedrigere priority).
            supportCode = "", priority = 22,
            category = ErrorCategory.SELF_FIX, retriable = true,
            matchers = listOf(
                Matcher.Substring("Connection could not be established"),
                Matcher.Substring("stream_socket_client"),
                Matcher.Substring("port 587"),
                Matcher.Substring("SMTP connect() failed"),
            ),
            title = "E-Mail-Versand fehlgeschlagen",
            explanation = "Es konnte keine Verbindung zum Mailserver hergestellt werden - vermutlich ist Port 587 (SMTP) im Netzwerk blockiert.",
            hint = "Port 587 in Router/Firewall freigeben oder einen anderen erlaubten Port/Provider nutzen. Test-Mail im Kundencenter senden.",
        ),

        // ============ JTL / BISCONNECT ============
        ErrorRule(
            supportCode = "JTL-OFFLINE", priority = 23,
            category = ErrorCategory.SELF_FIX, retriable = true,
            matchers = listOf(
                Matcher.Substring("No BISConnect relay client is online"),
                Matcher.Substring("BISConnect"),
                Matcher.Substring("relay refused"),
            ),
            title = "JTL/BISConnect ist offline",
            explanation = "Kein BISConnect-Relay-Client ist online - die Verbindung zur lokalen JTL-Wawi besteht nicht.",
            hint = "BISConnect auf dem lokalen PC starten und pruefen, dass der PC laeuft und online ist. Danach Sync erneut ausloesen.",
        ),

        // ============ VERSAND (DHL / DPD) ============
        ErrorRule(
            supportCode = "", priority = 24,
            category = ErrorCategory.SELF_FIX, retriable = true,
            matchers = listOf(
                Matcher.Substring("DHL API Fehler"),
                Matcher.Substring("DHL Sendung fehlgeschlagen"),
                Matcher.Substring("DHL API nicht konfiguriert"),
                Matcher.Substring("DHL-Konfiguration nicht gefunden"),
            ),
            title = "DHL: Versandlabel konnte nicht erstellt werden",
            explanation = "Die DHL-Schnittstelle hat die Label-/API-Anfrage abgelehnt oder ist nicht vollstaendig konfiguriert.",
            hint = "DHL-/GKP-Zugangsdaten im Admin-Bereich pruefen und Empfaengeradresse kontrollieren. Bei API-Stoerung spaeter erneut versuchen.",
        ),
        ErrorRule(
            supportCode = "", priority = 25,
            category = ErrorCategory.SELF_FIX, retriable = true,
            matchers = listOf(
                Matcher.Substring("DPD"),
                Matcher.Substring("DelisId"),
                Matcher.Substring("DPD Label"),
            ),
            title = "DPD: Label-/Authentifizierungsfehler",
            explanation = "Die DPD-Schnittstelle konnte sich nicht anmelden oder das Label nicht erzeugen.",
            hint = "DPD-Zugangsdaten (DelisID/Passwort) im Admin-Bereich pruefen. Bleibt der Fehler, Support kontaktieren.",
        ),

        // ============ TERMINAL / DRUCKER ============
        ErrorRule(
            supportCode = "TERM-BROKEN-PIPE", priority = 30,
            category = ErrorCategory.SELF_FIX, retriable = true,
            matchers = listOf(
                Matcher.Substring("Broken pipe"),
                Matcher.Substring("socket is closed"),
                Matcher.Substring("Connection reset"),
                Matcher.ExceptionClass("java.io.EOFException"),
            ),
            title = "Verbindung zum Kartenterminal unterbrochen",
            explanation = "Die Verbindung zum Terminal ist abgebrochen (veralteter Socket / Broken pipe).",
            hint = "Terminal kurz aus- und wieder einschalten oder in den Einstellungen neu verbinden, dann Zahlung erneut starten.",
        ),
        ErrorRule(
            supportCode = "OPI-ECONNREFUSED", priority = 31,
            category = ErrorCategory.SELF_FIX, retriable = true,
            matchers = listOf(
                Matcher.Substring("ECONNREFUSED"),
                Matcher.Substring("Connection refused"),
                Matcher.ExceptionClass("java.net.ConnectException"),
            ),
            title = "Terminal nicht erreichbar (OPI)",
            explanation = "Der OPI-Ereigniskanal zum Terminal konnte nicht aufgebaut werden (Verbindung abgelehnt).",
            hint = "Terminal und Kasse im gleichen WLAN pruefen, Terminal-IP/Port in den Einstellungen kontrollieren und Terminal neu starten.",
        ),
        ErrorRule(
            supportCode = "PRN-PAPER", priority = 32,
            category = ErrorCategory.SELF_FIX, retriable = true,
            matchers = listOf(
                Matcher.Substring("out of paper"),
                Matcher.Substring("cover open"),
                Matcher.Substring("kein Papier"),
                Matcher.Substring("paper empty"),
            ),
            title = "Kein Papier im Drucker",
            explanation = "Der Drucker meldet, dass kein Papier eingelegt oder die Abdeckung offen ist.",
            hint = "Neue Bonrolle einlegen, Abdeckung schliessen und den Druck wiederholen.",
        ),
        ErrorRule(
            supportCode = "", priority = 33,
            category = ErrorCategory.SELF_FIX, retriable = true,
            matchers = listOf(
                Matcher.Substring("Bluetooth"),
                Matcher.Substring("GATT"),
                Matcher.Substring("device not found"),
            ),
            title = "Bluetooth-Drucker nicht verbunden",
            explanation = "Die Bluetooth-Verbindung zum Drucker besteht nicht oder wurde getrennt.",
            hint = "Bluetooth am Geraet aktivieren, Drucker einschalten und in den Geraeteeinstellungen koppeln/neu verbinden.",
        ),
        ErrorRule(
            supportCode = "PRN-OFFLINE", priority = 34,
            category = ErrorCategory.SELF_FIX, retriable = true,
            matchers = listOf(
                Matcher.Substring("printer offline"),
                Matcher.Substring("not connected"),
                Matcher.Substring("no printer"),
                Matcher.Substring("Unable to connect to printer"),
            ),
            title = "Drucker nicht erreichbar",
            explanation = "Der Bon-/Etikettendrucker antwortet nicht.",
            hint = "Drucker einschalten, Kabel/Netzwerk pruefen und in der Drucker-Verwaltung neu verbinden.",
        ),

        // ============ DMS / SYNC ============
        ErrorRule(
            supportCode = "SYNC-CATCHUP-401", priority = 40,
            category = ErrorCategory.SELF_FIX, retriable = true,
            matchers = listOf(
                Matcher.Substring("Z-Bon-Upload"),
                Matcher.Substring("catch-up failed"),
                Matcher.Substring("closing-catchup"),
            ),
            title = "Cloud-Nachreichung fehlgeschlagen (Anmeldung abgelaufen)",
            explanation = "Beim Nachreichen des Z-Bon/Kassenabschlusses an die Cloud war die Anmeldung abgelaufen (401).",
            hint = "Erneut in der Kasse anmelden; offene Belege werden danach automatisch hochgeladen. Daten bleiben lokal sicher gespeichert.",
        ),
        ErrorRule(
            supportCode = "SYNC-REJECTED", priority = 41,
            category = ErrorCategory.SELF_FIX, retriable = false,
            matchers = listOf(
                Matcher.Substring("rejected by MyPortal"),
                Matcher.Substring("MyPortal is master"),
                Matcher.HttpStatus(409),
            ),
            title = "Aenderung nicht uebernommen (MyPortal ist fuehrend)",
            explanation = "Die Einstellungs-/Stammdatenaenderung wurde abgelehnt, weil MyPortal/WaWi fuer diese Kategorie das fuehrende System ist.",
            hint = "Die Aenderung im Kundencenter/MyPortal vornehmen; sie wird dann automatisch in die Kasse gespiegelt.",
        ),

        // ============ AUTH ============
        ErrorRule(
            supportCode = "AUTH-401", priority = 50,
            category = ErrorCategory.SELF_FIX, retriable = true,
            matchers = listOf(
                Matcher.HttpStatus(401),
                Matcher.HttpStatus(403),
                Matcher.Substring("token expired"),
                Matcher.Substring("invalid_token"),
                Matcher.Substring("unauthorized"),
            ),
            title = "Sitzung abgelaufen",
            explanation = "Die Anmeldung am Kundenkonto ist abgelaufen (Token nicht mehr gueltig).",
            hint = "Bitte erneut im Kundencenter/in der Kasse anmelden. Bleibt der Fehler, Support kontaktieren.",
        ),

        // ============ NETZWERK (ganz am Ende, da breit) ============
        ErrorRule(
            supportCode = "NET-TIMEOUT", priority = 60,
            category = ErrorCategory.SELF_FIX, retriable = true,
            matchers = listOf(
                Matcher.Substring("timeout"),
                Matcher.Substring("timed out"),
                Matcher.Substring("failed to connect"),
                Matcher.Substring("Unable to resolve host"),
                Matcher.Substring("No address associated"),
                Matcher.ExceptionClass("java.net.SocketTimeoutException"),
                Matcher.ExceptionClass("java.net.UnknownHostException"),
            ),
            title = "Keine Internetverbindung",
            explanation = "Der Server konnte nicht erreicht werden (Zeitueberschreitung oder offline).",
            hint = "WLAN/Mobilfunk pruefen. Die Kasse arbeitet offline weiter und synchronisiert automatisch, sobald wieder Verbindung besteht.",
        ),
    )

    /** Alle Support-Codes (inkl. Fallback), ohne Duplikate und sortiert. */
    fun supportCodes(): List<String> =
        (listOf(fallback.supportCode) + rules.map { it.supportCode })
            .distinct().sorted()
}
