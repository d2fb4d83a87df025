/*
 * Carries a stack trace plus device, Android, app and crash-time strings, all of them required.
 */
package de.velnotix.shared.wawi

data class CrashReportRequest(
    val stackTrace: String,
    val deviceId: String,
    val deviceModel: String,
    val androidVersion: String,
    val appVersion: String,
    val crashTimestamp: String
)
