/*
 * One notification's event in a batch; the event type defaults to "delivered".
 */
package de.velnotix.shared.wawi

data class NotificationBatchEvent(
  val notificationId: String,
  val eventType: String = "delivered",
)
