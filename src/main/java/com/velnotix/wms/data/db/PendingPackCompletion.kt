package com.velnotix.wms.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 離線完成包裝：暫存等網路恢復時補呼叫。
 *
 * PK = clientRequestId（冪等錨），每筆完成單獨立重打。
 * photoKeysJson：JSON 陣列，存相片 key。時間戳用 epoch ms。
 */
@Entity(tableName = "pending_pack_completions")
data class PendingPackCompletion(
    @PrimaryKey val clientRequestId: String,
    val orderId: String,
    val orderNumber: String?,
    val carrier: String,
    val shipMode: String,
    val weightKg: Double?,
    val photoKey: String?,
    val photoKeysJson: String? = null,
    val confirmedNonCollectableJson: String?,
    val partialConfirmed: Boolean,
    val createdAt: Long,
    val lastAttemptAt: Long?,
    val attempts: Int,
    val lastError: String?,
)
