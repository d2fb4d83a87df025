package de.velnotix.shared.core

/** Stock movement kinds. `wireName` is the external name resolved by [fromWireName]. */
enum class StockMovementType(val wireName: String) {
    RECEIPT("receipt"),
    TRANSFER("transfer"),
    ADJUSTMENT("adjustment"),
    STOCKTAKE("stocktake"),
    SHRINKAGE("shrinkage"),
    SALE("sale"),
    RETURN("return"),
    ;

    companion object {
        /**
         * Case-sensitive exact match on wireName; unknown or differently cased names return null,
         * not an exception.
         */
        fun fromWireName(name: String): StockMovementType? = entries.firstOrNull { it.wireName == name }
    }
}
