/*
 * Connection and activity states a scanner can be in, plus an error state.
 */
package de.velnotix.shared.scanner

/**
 * Scanner state
 */
enum class ScannerState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    SCANNING,
    ERROR
}
