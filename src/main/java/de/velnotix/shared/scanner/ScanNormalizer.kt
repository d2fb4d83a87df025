package de.velnotix.shared.scanner

import java.net.URLDecoder

/**
 * Pure normalisation of a raw scan payload into a canonical
 * item code + optional GS1 attributes. Digital-Link scans resolve to
 * the same GTIN as the bare barcode.
 *
 * Handles: bare GTIN (8/12/13/14), GS1 Digital Link URIs
 * (`https://host/01/<gtin14>/10/<batch>/21/<serial>`), SKU codes
 * (`/sku/<code>`), and GS1-128 parenthesised AI strings.
 */
object ScanNormalizer {

    data class Result(
        val value: String,
        val kind: Kind,
        val source: String, // "empty" | "url_unknown" | "plain" | "digital_link" | "gs1_128"
        val batch: String? = null,
        val serial: String? = null,
        val expiry: String? = null,
    )

    enum class Kind { GTIN, SKU, RAW }

    fun normalize(raw: String): Result {
        val input = raw.trim()
        if (input.isEmpty()) return Result("", Kind.RAW, "empty")

        // A URL that yields neither SKU nor GTIN stays RAW with the whole input; it never reaches
        // the plain-GTIN check.
        if (URL_PREFIX.containsMatchIn(input)) {
            return fromUrl(input) ?: Result(input, Kind.RAW, "url_unknown")
        }
        if (input.startsWith("(")) {
            fromParenthesised(input)?.let { return it }
        }
        if (PLAIN_GTIN.matches(input)) {
            return Result(input.trimGtin(), Kind.GTIN, "plain")
        }
        return Result(input, Kind.RAW, "plain")
    }

    private val URL_PREFIX = Regex("^https?://", RegexOption.IGNORE_CASE)
    private val SKU_PATH = Regex("/sku/([^/?#]+)", RegexOption.IGNORE_CASE)
    private val GTIN_PATH = Regex("/01/(\\d{8,14})")
    private val AI_SEGMENT = Regex("/(\\d{2,4})/([^/?#]+)")
    /**
     * Nine to eleven digits do not match and end as RAW.
     */
    private val PLAIN_GTIN = Regex("^\\d{8}$|^\\d{12,14}$")

    private val AI_PARENS = Regex("\\((\\d{2,4})\\)([^(]*)")

    private fun fromUrl(url: String): Result? {
        // Path after the host, without query string or fragment
        val path = ("/" + url.substringAfter("://").substringAfter('/', ""))
            .substringBefore('?').substringBefore('#')
        // Only an explicit /sku/<code> segment means this is a SKU — digital-link
        // segments without the /sku/ prefix are handled by GTIN extraction.
        SKU_PATH.find(path)?.let {
            // Checked before GTIN, so a path holding both /sku/ and /01/ resolves as SKU.
            return Result(decode(it.groupValues[1]), Kind.SKU, "digital_link")
        }
        GTIN_PATH.find(path)?.let { m ->
            val gtin = m.groupValues[1]
            // Later duplicate AI segments overwrite earlier ones; the /01/ segment itself is also
            // captured here but not read.
            val tail = AI_SEGMENT.findAll(path).associate { it.groupValues[1] to it.groupValues[2] }
            return Result(
                value = gtin.trimGtin(),
                kind = Kind.GTIN,
                source = "digital_link",
                batch = tail["10"]?.let { decode(it) }?.takeIf { it.isNotBlank() },
                serial = tail["21"]?.let { decode(it) }?.takeIf { it.isNotBlank() },
                expiry = (tail["17"] ?: tail["15"])?.takeIf { it.isNotBlank() },
            )
        }
        return null
    }

    private fun fromParenthesised(code: String): Result? {
        // Each value runs to the next "(" and is trimmed, e.g. "(01)04012345678901(10)AB" gives
        // GTIN "4012345678901" and batch "AB".
        val ai = AI_PARENS.findAll(code).associate { it.groupValues[1] to it.groupValues[2].trim() }
        // Without AI 01 or 02 the input falls back to plain-GTIN and RAW handling.
        val gtin = (ai["01"] ?: ai["02"])?.takeIf { it.isNotBlank() } ?: return null
        return Result(
            value = gtin.trimGtin(),
            kind = Kind.GTIN,
            source = "gs1_128",
            batch = ai["10"]?.takeIf { it.isNotBlank() },
            serial = ai["21"]?.takeIf { it.isNotBlank() },
            expiry = (ai["17"] ?: ai["15"])?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Malformed percent-encoding leaves the segment unchanged instead of failing the scan.
     */
    private fun decode(s: String): String = try {
        URLDecoder.decode(s, "UTF-8")
    } catch (e: Exception) {
        s
    }

    /** Trim GTIN-14 leading zero for EAN-13; keep GTIN-8/12 as-is. */
    private fun String.trimGtin(): String = if (length == 14 && startsWith("0")) substring(1) else this
}
