package com.velnotix.wms.ui.packing

import de.velnotix.shared.wawi.MdeExpiryLotDto

/**
 * An optionally chosen MHD lot for a pick line.
 */
data class LotAllocation(val lot: MdeExpiryLotDto, val quantity: Int)
