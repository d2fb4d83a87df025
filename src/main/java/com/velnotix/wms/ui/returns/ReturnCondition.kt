package com.velnotix.wms.ui.returns

/**
 * Zustand der zurueckgekommenen Ware. [wire] ist der Wert fuer das Backend,
 * [label] der Klartext in der App.
 */
enum class ReturnCondition(val wire: String, val label: String) {
    /**
     * The backend receives the wire string, not the constant name, so renaming a constant changes
     * nothing sent.
     */
    NEW("new", "Neuwertig"),
    GOOD("good", "Gut"),
    DAMAGED("damaged", "Beschädigt"),
    DEFECTIVE("defective", "Defekt"),
    UNSALEABLE("unsaleable", "Unverkäuflich"),
    UNKNOWN("unknown", "Unbekannt"),
}
