package com.velnotix.wms.ui.picking

/** Schritte des Dialogs. */
enum class PickingStep { SELECT, CREATE_ORDERS, PICKING, TRACKING, DONE }
