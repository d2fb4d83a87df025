package de.velnotix.shared.wawi

/** Anlage einer WaWi-Inventur; Scope standardmäßig "spot". */
data class MdeStocktakeCreateRequest(
    val warehouse: String,
    val scope: String = "spot",
    val lines: List<MdeStocktakeLineRequest>,
    val note: String? = null,
    val warehouseId: String? = null
)
