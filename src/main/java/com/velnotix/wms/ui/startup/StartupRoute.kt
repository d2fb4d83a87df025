/*
 * The three destinations that the startup check can send the app to.
 */
package com.velnotix.wms.ui.startup

enum class StartupRoute { LOGIN, PAIRING, READY }
