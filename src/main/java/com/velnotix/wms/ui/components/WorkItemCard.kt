/*
 * Renders one work item as a Compose card: an optional photo thumbnail, a title, a SKU/EAN line, a
 * location or quantity line chosen by the done state, then lot, serial and shortfall lines,
 * caller-supplied rows, and cart badges, with a caller-supplied action slot on the right.
 * WorkItemCard is the only public composable. It delegates the thumbnail to ArticleThumb, each
 * cart badge to CartBadgeRow, and best-before dates to formatExpiry. All data arrives as
 * parameters, so nothing is held between recompositions; only the colour constants below are
 * shared.
 */
package com.velnotix.wms.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Title colour for done items; the backgrounds below are chosen in WorkItemCard by precedence.
 */
private val ErledigtGruen = Color(0xFF16A34A)
private val ErledigtBg = Color(0xFFDCFCE7)
/**
 * Used both as the shortfall card background and as the fill of every cart badge.
 */
private val FehltBg = Color(0xFFFEF3C7)
/**
 * Public, unlike the other colours, and tints the shortfall warning row and the cart badges.
 */
val FehltFarbe = Color(0xFF92400E)

/**
 * Gemeinsame Arbeitsposten-Karte. Zeigt je nach Daten verschiedene Zusatzzeilen:
 *
 *  - [stopCode]/[stopQuantity]: offener Stopp -> Lagerplatz-Zeile mit Stueckzahl.
 *  - [lotAllocations]: "Menge x MHD Charge"-Zeilen.
 *  - [serialNumbers]: Serien-Zeile.
 *  - Fehlmenge, Wagen-Badges und Artikelfoto-Thumbnail jeweils optional.
 *
 * [trailing] nimmt den Aktions-Button rechts entgegen, [extraContent] erlaubt
 * zusaetzliche Zeilen unterhalb der Standardzeilen.
 */
@Composable
fun WorkItemCard(
    articleName: String?,
    sku: String?,
    ean: String?,
    imageUrl: String?,
    done: Boolean,
    /** Rote Karte statt neutralem Hintergrund. */
    highlightShortfall: Boolean = false,

    stopCode: String?,
    stopQuantity: Int?,

    lotAllocations: List<WorkLotAllocation> = emptyList(),
    serialNumbers: List<String> = emptyList(),

    shortfallQuantity: Int = 0,
    shortfallReason: String? = null,

    /** Wagen-Nummern, je eine Badge-Zeile. */
    pickContainers: List<String> = emptyList(),
    /** Quell-Lagerplatz, von dem gepickt wurde — optional im selben Badge mitgefuehrt. */
    pickedFromLocation: String? = null,

    onClick: (() -> Unit)? = null,
    onShowPhoto: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    extraContent: @Composable ColumnScope.() -> Unit = {},
    trailing: @Composable RowScope.() -> Unit =
        { Spacer(Modifier.width(48.dp)) },
) {
    // highlightShortfall is checked before done, so a done item that is also highlighted gets the
    // shortfall background, not the done one.
    val hintergrund = when {
        highlightShortfall -> FehltBg
        done -> ErledigtBg
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    // The clickable modifier is added only when onClick is non-null; otherwise an empty Modifier
    // is chained and the card reacts to no taps.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        colors = CardDefaults.cardColors(containerColor = hintergrund),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both conditions must hold: an image URL without an onShowPhoto handler shows no
            // thumbnail and no gap.
            if (!imageUrl.isNullOrBlank() && onShowPhoto != null) {
                ArticleThumb(url = imageUrl, onClick = onShowPhoto)
                Spacer(Modifier.width(8.dp))
            }
            // weight(1f) gives the text column all width left after the thumbnail, the 8dp gap and
            // the trailing slot.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(1.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Falls back from name to SKU to a dash, so the title line is never empty; done
                // items turn green.
                Text(
                    text = articleName ?: sku ?: "—",
                    color = if (done) ErledigtGruen else MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // Only non-null parts are joined, e.g. sku "A1", ean "400" gives "A1 · EAN 400"
                // and sku "A1", ean null gives "A1"; with both null an empty Text is still placed.
                Text(
                    text = listOfNotNull(sku, ean?.let { "EAN $it" })
                        .joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )

                // The first true branch wins, and at most one line is shown. An open item with
                // code "B-03" and quantity 5 gives "B-03 · 5 Stk."; a done one gives "Lagerplatz:
                // B-03". Without a code, only an open item with quantity above 0 shows "5 Stk."; a
                // done item without a code shows nothing here.
                when {
                    // noch offener Stopp -> Lagerplatz mit Stueckzahl
                    !done && !stopCode.isNullOrBlank() -> Row(
                        modifier = Modifier.padding(top = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Place,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.width(4.dp))
                        // A null quantity drops the suffix. This branch has no > 0 check, so
                        // quantity 0 still reads " · 0 Stk.".
                        val mengenText =
                            stopQuantity?.let { " · $it Stk." } ?: ""
                        Text(
                            text = stopCode + mengenText,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                    // erledigt -> schlichte Lagerplatz-Zeile
                    !stopCode.isNullOrBlank() -> Text(
                        text = "Lagerplatz: $stopCode",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // kein Stopp -> bloße Stückzahl
                    !done && stopQuantity != null && stopQuantity > 0 -> Text(
                        text = "$stopQuantity Stk.",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }

                // One line per allocation. Quantity is always shown; the best-before and batch
                // parts appear only when present. For example, quantity 3, no expiry, batch "L7"
                // gives "3× · Charge L7"; a blank batch is treated like a missing one.
                lotAllocations.forEach { allocation ->
                    val teile = listOfNotNull(
                        "${allocation.quantity}×",
                        formatExpiry(allocation.expiryDate)?.let { "MHD $it" },
                        allocation.batchNumber?.takeIf { it.isNotBlank() }
                            ?.let { "Charge $it" },
                    )
                    Text(
                        text = teile.joinToString(" · "),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }

                // Nothing is rendered for an empty list; long lists are cut after three lines with
                // an ellipsis.
                if (serialNumbers.isNotEmpty()) {
                    Text(
                        text = "Serien: " + serialNumbers.joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }

                // The reason is nested in this block, so a shortfallReason passed with quantity 0
                // is not displayed.
                if (shortfallQuantity > 0) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.Warning,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = FehltFarbe,
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = "Fehlbestand gebucht: $shortfallQuantity Stk.",
                            color = FehltFarbe,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    if (!shortfallReason.isNullOrBlank()) {
                        Text(
                            text = shortfallReason,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }

                // Caller rows land after the shortfall lines and before the cart badges, inside
                // the same column, so they share its 1dp spacing.
                extraContent()

                // One badge per container; each repeats the same pickedFromLocation, as there is a
                // single location for all of them.
                pickContainers.forEach { container ->
                    CartBadgeRow(container = container, fromLocation = pickedFromLocation)
                }
            }
            // The fixed 8dp gap stays even when trailing is the default 48dp spacer, so the text
            // column always gives up at least 56dp on the right.
            Spacer(Modifier.width(8.dp))
            trailing()
        }
    }
}

/**
 * Shows a 40dp cropped square. clip comes before background and clickable, so the placeholder fill
 * and the touch feedback both follow the rounded corners. The surfaceVariant fill is visible
 * wherever the image has not drawn.
 */
@Composable
private fun ArticleThumb(url: String, onClick: () -> Unit) {
    AsyncImage(
        model = url,
        contentDescription = "Artikelfoto anzeigen",
        contentScale = ContentScale.Crop,
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick),
    )
}

/** Wagen-Badge mit optionalem Quell-Lagerplatz. */
@Composable
private fun CartBadgeRow(container: String, fromLocation: String?) {
    // The first padding lies outside the rounded fill and gives a 4dp gap above the badge; the
    // second lies inside it and pads the icon and text.
    Row(
        modifier = Modifier
            .padding(top = 4.dp)
            .background(FehltBg, RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.ShoppingCart,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = FehltFarbe,
        )
        Spacer(Modifier.width(4.dp))
        // A null location drops the suffix, e.g. container "12" with location "A-1" reads "Wagen
        // 12 · vom Platz A-1", without location just "Wagen 12".
        val von = fromLocation?.let { " · vom Platz $it" } ?: ""
        Text(
            text = "Wagen $container$von",
            color = FehltFarbe,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Null or blank input returns null, so the lot line drops its MHD part. Input that splits on "-"
 * into exactly three parts is reversed into dot form, "YYYY-MM-DD" becoming "DD.MM.YYYY". Any
 * other shape is returned unchanged, and the parts' contents are not checked.
 */
private fun formatExpiry(iso: String?): String? {
    if (iso.isNullOrBlank()) return null
    val teile = iso.split("-")
    return if (teile.size == 3) "${teile[2]}.${teile[1]}.${teile[0]}" else iso
}
