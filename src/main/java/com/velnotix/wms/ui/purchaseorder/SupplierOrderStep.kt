/*
 * Enumerates three supplier order steps; declaration order fixes each constant's ordinal.
 */
package com.velnotix.wms.ui.purchaseorder

enum class SupplierOrderStep { IDENTIFY, DETAIL, COMPLETED }
