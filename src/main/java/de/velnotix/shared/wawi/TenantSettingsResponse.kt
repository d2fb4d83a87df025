/*
 * Wraps an optional untyped settings map, which is null by default rather than empty.
 */
package de.velnotix.shared.wawi

data class TenantSettingsResponse(val settings: Map<String, Any>? = null)
