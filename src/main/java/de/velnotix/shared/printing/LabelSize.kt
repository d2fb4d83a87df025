package de.velnotix.shared.printing

/**
 * Standard label dimensions in millimetres.
 */
enum class LabelSize(val widthMm: Int, val heightMm: Int) {
    /**
     * Width comes first, then height, both in whole millimetres.
     */
    PRICE_SMALL(40, 30),

    SHELF_STANDARD(60, 40),

    CARTON_LARGE(100, 60);
}
