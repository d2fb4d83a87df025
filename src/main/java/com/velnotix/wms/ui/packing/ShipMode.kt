package com.velnotix.wms.ui.packing

/** Parcel or freight shipment; apiValue is what the backend receives. */
enum class ShipMode(val apiValue: String) {
    PARCEL("parcel"),
    FREIGHT("freight"),
}
