/*
 * Enumerates the four scanner kinds by connection and input method.
 */
package de.velnotix.shared.scanner

/**
 * Scanner type
 */
enum class ScannerType {
    BLUETOOTH_HANDHELD,
    BLUETOOTH_TABLETOP,
    CAMERA_SCAN,
    KEYBOARD_WEDGE
}
