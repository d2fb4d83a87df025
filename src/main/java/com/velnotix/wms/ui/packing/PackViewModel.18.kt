package com.velnotix.wms.ui.packing

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.printing.LabelPrinter
import de.velnotix.shared.wawi.MdePackCompleteResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Locale

class PackViewModel(
    private val labelPrinter: LabelPrinter,
    private val context: Context,
) : ViewModel()
{
    private val _uiState = MutableStateFlow(PackUiState())

    // ------------------------------------------------------------------
    // Pack (package)
    // ------------------------------------------------------------------
    /**
     * Drucken eines bereits erzeugten Packstücks neu. Liegt das Label-Base64
     * nicht vor, passiert nichts.
     */
    fun reprintPackage(index: Int) {
        val res = _uiState.value.result ?: return
        // Matches the package's own index field, not its list position. No match means nothing is
        // printed.
        val pkg = res.packages?.firstOrNull { it.index == index } ?: return
        val b64 = pkg.labelBase64 ?: return
        viewModelScope.launch {
            val msg = labelPrinter.printRaw(b64)
            _uiState.update { it.copy(successMessage = "Packstück $index: $msg") }
        }
    }

    /**
     * Druckt alle Packstück-Etiketten eines komplett verpackten Auftrags.
     * Haben die Packstücke keine Base64-Labels, wird das Label der Antwort
     * selbst gedruckt (falls vorhanden).
     */
    private suspend fun printAllLabels(res: MdePackCompleteResponse): String {
        val b64List = res.packages.mapNotNull { it.labelBase64 }
        // The response label is used only when no package has a label. If neither exists, printAll
        // gets an empty list.
        val targets = if (b64List.isNotEmpty()) b64List else listOfNotNull(res.labelBase64)
        return labelPrinter.printAll(targets)
    }

    fun clearMessages() {
        _uiState.update {
            it.copy(
                error = null,
                successMessage = null,
            )
        }
    }

    // ------------------------------------------------------------------
    // Queue-Filter-Persistenz (SharedPreferences).
    // ------------------------------------------------------------------

    private fun prefs(): SharedPreferences =
        context.getSharedPreferences("pack_filter_prefs", Context.MODE_PRIVATE)

    private fun loadFilter(): PackFilter {
        val p = prefs()
        val modeRaw = p.getString("mode", "picked")
        // An unknown or missing stored mode falls back to PICKED.
        val mode = PackQueueMode.entries.firstOrNull { it.apiValue == modeRaw } ?: PackQueueMode.PICKED
        val ids = p.getStringSet("shippingMethodIds", emptySet()) ?: emptySet()
        return PackFilter(
            mode = mode,
            shippingMethodIds = ids.toSet(),
            carrierType = p.getString("carrierType", null)?.takeIf { it.isNotBlank() },
            channel = p.getString("channel", null)?.takeIf { it.isNotBlank() },
        )
    }

    private fun saveFilter(filter: PackFilter) {
        // A null carrierType or channel removes that key, which loadFilter reads back as null.
        prefs().edit()
            .putString("mode", filter.mode.apiValue)
            .putStringSet("shippingMethodIds", filter.shippingMethodIds)
            .putString("carrierType", filter.carrierType)
            .putString("channel", filter.channel)
            .apply()
    }

    // ------------------------------------------------------------------
    // Kg-Input helpers
    // ------------------------------------------------------------------

    /** Sanitize decimal input (allows maximum one dot or comma). */
    private fun sanitizeDecimal(text: String): String {
        // Commas become dots first, so a comma and a dot count as the same single separator.
        val normalized = text.replace(',', '.')
        val sb = StringBuilder()
        var hasDot = false
        for (ch in normalized) {
            when {
                ch.isDigit() -> sb.append(ch)
                // Only the first separator is kept and later ones are dropped, e.g. "1,2.3"
                // becomes "1.23". Signs, letters and spaces are always removed.
                ch == '.' && !hasDot -> { sb.append(ch); hasDot = true }
            }
        }
        return sb.toString()
    }

    /** Format evaluated kg: avoid trailing zeros (e.g. 3.000 → "3"). */
    private fun formatKg(kg: Double): String {
        // Whole numbers print without decimals; otherwise three places are trimmed, e.g. 2.5 gives
        // "2.500" and then "2.5". Locale.US keeps a dot separator on any device locale.
        return if (kg == kg.toLong().toDouble()) kg.toLong().toString()
        else String.format(Locale.US, "%.3f", kg).trimEnd('0').trimEnd('.')
    }
}
