/*
 * Holds the dashboard screen's loading flag, error message and loaded response.
 */
package com.velnotix.wms.ui.landing

import de.velnotix.shared.wawi.MdeDashboardResponse

data class DashboardUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val data: MdeDashboardResponse? = null,
)
