package de.velnotix.shared.wawi

import com.google.gson.annotations.JsonAdapter

/**
 * Represents a WaWi license.
 */
data class WaWiLicense(
    val id: String,
    val userId: String? = null,
    val tenantId: String? = null,
    val productType: String? = null,
    val scope: String? = null,
    val productCode: String? = null,
    val productId: String? = null,
    val productName: String? = null,
    val status: String? = null,
    val trialEndsAt: String? = null,
    val billingCycle: String? = null,
    val startsAt: String? = null,
    val expiresAt: String? = null,
    val maxDevices: Int = 1,
    val activeDevices: Int = 0,
    @JsonAdapter(FlexibleFeaturesDeserializer::class)
    val features: List<String>? = null,
    val stripeSubscriptionId: String? = null,
    val tseData: WaWiTseData? = null,
    val devices: List<WaWiDevice>? = null,
    val boundDeviceCount: Int? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null
)
