package de.velnotix.shared.wawi

/**
 * Modifier group for item customization (e.g., "Milk: Oat (+0.50), Soy (+0.50)").
 */
data class ScanToOrderModifierGroup(
    val id: Long,
    val name: String,
    val minSelections: Int = 0,
    val maxSelections: Int = 1,
    val options: List<ScanToOrderModifierOption>
)
