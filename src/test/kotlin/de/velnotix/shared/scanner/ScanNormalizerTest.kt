/*
 * Checks ScanNormalizer on GS1-128 text, a GS1 Digital Link URL, an SKU URL and a short plain
 * number.
 */
package de.velnotix.shared.scanner

import org.junit.Assert.assertEquals
import org.junit.Test

class ScanNormalizerTest {
    @Test
    fun gs1CodesWithPrefixNormalizeToGtin() {
        val gs1 = ScanNormalizer.normalize(" (01)04006381333931(10)AB12(17)261231 ")
        // The GS1 AIs are (01) for a GTIN-14, whose leading zero is dropped, (10) for the batch
        // and (17) for the expiry. The outer spaces are trimmed.
        assertEquals(ScanNormalizer.Result("4006381333931", ScanNormalizer.Kind.GTIN, "gs1_128", batch = "AB12", expiry = "261231"), gs1)

        val link = ScanNormalizer.normalize("https://id.example.com/01/04006381333931/21/S%2F1?x=1")
        // The serial after /21/ is percent-decoded (%2F is /), and the query is ignored.
        assertEquals(ScanNormalizer.Result("4006381333931", ScanNormalizer.Kind.GTIN, "digital_link", serial = "S/1"), link)

        assertEquals(ScanNormalizer.Kind.SKU, ScanNormalizer.normalize("https://x.example/sku/AB-7").kind)
        assertEquals(ScanNormalizer.Kind.RAW, ScanNormalizer.normalize("400638133").kind)
    }
}
